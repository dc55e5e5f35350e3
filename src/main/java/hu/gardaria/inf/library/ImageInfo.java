package hu.gardaria.inf.library;

import hu.gardaria.inf.library.sensor.SensorData;

/**
 * The position, view angles and sensor readings that belong to one picture. The sensor data starts
 * as a fresh SensorData, so the getters never return null.
 */
public class ImageInfo {
	private double latitude;
	private double longitude;
	private double accuracy;
	private float horizontalViewAngle;
	private float verticalViewAngle;
	private SensorData sensorData = new SensorData();

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public float getHorizontalViewAngle() {
		return horizontalViewAngle;
	}

	public void setHorizontalViewAngle(float horizontalViewAngle) {
		this.horizontalViewAngle = horizontalViewAngle;
	}

	public float getVerticalViewAngle() {
		return verticalViewAngle;
	}

	public void setVerticalViewAngle(float verticalViewAngle) {
		this.verticalViewAngle = verticalViewAngle;
	}

	public SensorData getSensorData() {
		return sensorData;
	}

	public void setSensorData(SensorData sensorData) {
		this.sensorData = sensorData;
	}
}
