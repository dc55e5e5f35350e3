/*
 * Mutable holder for the latest raw and filtered sensor values, with one get/set pair per field
 * and no other logic. Arrays start at fixed lengths filled with zeros: mostly 3, six for the
 * uncalibrated gyroscope and magnetic field, and five for the rotation vector. Setters keep the
 * caller's array itself and getters hand out the stored one, so writes through either side change
 * this object.
 */
package hu.gardaria.inf.library.sensor;

public class SensorData {
	/**
	 * Yaw, pitch, roll and incl start at 0, and setters store any value given, with no unit or
	 * range check.
	 */
	private float yaw;
	private float pitch;
	private float roll;
	private float incl; 
	//SensorEvent values
	private float[] acceleration = new float[3];
	/**
	 * These lengths are only defaults. A setter can replace an array with one of another length or
	 * with null, so code that indexes a fixed slot depends on what the last setter stored.
	 */
	private float[] gravity =  new float[3];
	private float[] gyroscope =  new float[3];
	/**
	 * Six slots by default, twice the three used for the calibrated gyroscope.
	 */
	private float[] gyroscopeUncalibrated =  new float[6];
	private float[] linearAcceleration =  new float[3];
	/**
	 * Five slots by default, while the game and geomagnetic rotation vectors below get three.
	 */
	private float[] rotationVector =  new float[5];
	/**
	 * Single-value readings, counters included, are floats and default to 0.
	 */
	private float significantMotion;
	private float stepCounter;
	private float stepDetector;
	private float[] gameRotationVector =  new float[3];
	private float[] geomagneticRotationVector =  new float[3];
	private float[] magneticField =  new float[3];
	/**
	 * Six slots by default, matching the uncalibrated gyroscope.
	 */
	private float[] magneticFieldUncalibrated =  new float[6];
	/**
	 * Kept apart from the yaw, pitch and roll floats above, so setting one never updates the
	 * other.
	 */
	private float[] orientation =  new float[3];
	private float proximity;
	private float ambientTemperature;
	private float light;
	private float pressure;
	private float relativeHumidity;
	private float temperature;
	//SensorEvent values filtered
	private float[] accelerationFiltered = new float[3];
	private float[] gravityFiltered =  new float[3];
	private float[] gyroscopeFiltered =  new float[3];
	private float[] gyroscopeUncalibratedFiltered =  new float[6];
	private float[] linearAccelerationFiltered =  new float[3];
	private float[] rotationVectorFiltered =  new float[5];
	private float significantMotionFiltered;
	private float stepCounterFiltered;
	private float stepDetectorFiltered;
	private float[] gameRotationVectorFiltered =  new float[3];
	private float[] geomagneticRotationVectorFiltered =  new float[3];
	private float[] magneticFieldFiltered =  new float[3];
	private float[] magneticFieldUncalibratedFiltered =  new float[6];
	private float[] orientationFiltered =  new float[3];
	private float proximityFiltered;
	private float ambientTemperatureFiltered;
	private float lightFiltered;
	private float pressureFiltered;
	private float relativeHumidityFiltered;
	private float temperatureFiltered;

	/**
	 * Scalar getters and setters pass the value itself, so they share nothing with the caller,
	 * unlike the array accessors below.
	 */
	public float getYaw() {
		return yaw;
	}
	public void setYaw(float yaw) {
		this.yaw = yaw;
	}
	public float getPitch() {
		return pitch;
	}
	public void setPitch(float pitch) {
		this.pitch = pitch;
	}
	public float getRoll() {
		return roll;
	}
	public void setRoll(float roll) {
		this.roll = roll;
	}
	public float getIncl() {
		return incl;
	}
	public void setIncl(float incl) {
		this.incl = incl;
	}
	/**
	 * Returns the stored array itself, so writing into the result changes this object without any
	 * setter call.
	 */
	public float[] getAcceleration() {
		return acceleration;
	}
	/**
	 * Keeps the caller's reference, not a copy. Later writes to that array show up here, and null
	 * is stored as given.
	 */
	public void setAcceleration(float[] acceleration) {
		this.acceleration = acceleration;
	}
	public float[] getGravity() {
		return gravity;
	}
	public void setGravity(float[] gravity) {
		this.gravity = gravity;
	}
	public float[] getGyroscope() {
		return gyroscope;
	}
	public void setGyroscope(float[] gyroscope) {
		this.gyroscope = gyroscope;
	}
	/**
	 * Returns the six-slot default unless a setter has stored a different array.
	 */
	public float[] getGyroscopeUncalibrated() {
		return gyroscopeUncalibrated;
	}
	public void setGyroscopeUncalibrated(float[] gyroscopeUncalibrated) {
		this.gyroscopeUncalibrated = gyroscopeUncalibrated;
	}
	public float[] getLinearAcceleration() {
		return linearAcceleration;
	}
	public void setLinearAcceleration(float[] linearAcceleration) {
		this.linearAcceleration = linearAcceleration;
	}
	/**
	 * The default has five entries, and a shorter array passed to setRotationVector replaces it as
	 * is.
	 */
	public float[] getRotationVector() {
		return rotationVector;
	}
	public void setRotationVector(float[] rotationVector) {
		this.rotationVector = rotationVector;
	}
	public float getSignificantMotion() {
		return significantMotion;
	}
	public void setSignificantMotion(float significantMotion) {
		this.significantMotion = significantMotion;
	}
	public float getStepCounter() {
		return stepCounter;
	}
	public void setStepCounter(float stepCounter) {
		this.stepCounter = stepCounter;
	}
	public float getStepDetector() {
		return stepDetector;
	}
	public void setStepDetector(float stepDetector) {
		this.stepDetector = stepDetector;
	}
	public float[] getGameRotationVector() {
		return gameRotationVector;
	}
	public void setGameRotationVector(float[] gameRotationVector) {
		this.gameRotationVector = gameRotationVector;
	}
	public float[] getGeomagneticRotationVector() {
		return geomagneticRotationVector;
	}
	public void setGeomagneticRotationVector(float[] geomagneticRotationVector) {
		this.geomagneticRotationVector = geomagneticRotationVector;
	}
	public float[] getMagneticField() {
		return magneticField;
	}
	public void setMagneticField(float[] magneticField) {
		this.magneticField = magneticField;
	}
	public float[] getMagneticFieldUncalibrated() {
		return magneticFieldUncalibrated;
	}
	public void setMagneticFieldUncalibrated(float[] magneticFieldUncalibrated) {
		this.magneticFieldUncalibrated = magneticFieldUncalibrated;
	}
	/**
	 * The orientation array and the yaw, pitch and roll floats are separate storage, so updating
	 * one leaves the others as they were.
	 */
	public float[] getOrientation() {
		return orientation;
	}
	public void setOrientation(float[] orientation) {
		this.orientation = orientation;
	}
	public float getProximity() {
		return proximity;
	}
	public void setProximity(float proximity) {
		this.proximity = proximity;
	}
	public float getAmbientTemperature() {
		return ambientTemperature;
	}
	public void setAmbientTemperature(float ambientTemperature) {
		this.ambientTemperature = ambientTemperature;
	}
	public float getLight() {
		return light;
	}
	public void setLight(float light) {
		this.light = light;
	}
	public float getPressure() {
		return pressure;
	}
	public void setPressure(float pressure) {
		this.pressure = pressure;
	}
	public float getRelativeHumidity() {
		return relativeHumidity;
	}
	public void setRelativeHumidity(float relativeHumidity) {
		this.relativeHumidity = relativeHumidity;
	}
	public float getTemperature() {
		return temperature;
	}
	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}
	/**
	 * Filtered getters follow the same rule: the internal array is returned, not a copy.
	 */
	public float[] getAccelerationFiltered() {
		return accelerationFiltered;
	}
	/**
	 * Passing the same array to setAcceleration and setAccelerationFiltered makes both fields
	 * share it, so a write through one getter is seen through the other.
	 */
	public void setAccelerationFiltered(float[] accelerationFiltered) {
		this.accelerationFiltered = accelerationFiltered;
	}
	public float[] getGravityFiltered() {
		return gravityFiltered;
	}
	public void setGravityFiltered(float[] gravityFiltered) {
		this.gravityFiltered = gravityFiltered;
	}
	public float[] getGyroscopeFiltered() {
		return gyroscopeFiltered;
	}
	public void setGyroscopeFiltered(float[] gyroscopeFiltered) {
		this.gyroscopeFiltered = gyroscopeFiltered;
	}
	public float[] getGyroscopeUncalibratedFiltered() {
		return gyroscopeUncalibratedFiltered;
	}
	/**
	 * Six slots by default, like its raw twin.
	 */
	public void setGyroscopeUncalibratedFiltered(
			float[] gyroscopeUncalibratedFiltered) {
		this.gyroscopeUncalibratedFiltered = gyroscopeUncalibratedFiltered;
	}
	public float[] getLinearAccelerationFiltered() {
		return linearAccelerationFiltered;
	}
	public void setLinearAccelerationFiltered(float[] linearAccelerationFiltered) {
		this.linearAccelerationFiltered = linearAccelerationFiltered;
	}
	public float[] getRotationVectorFiltered() {
		return rotationVectorFiltered;
	}
	/**
	 * Five slots by default, like the raw rotation vector.
	 */
	public void setRotationVectorFiltered(float[] rotationVectorFiltered) {
		this.rotationVectorFiltered = rotationVectorFiltered;
	}
	public float getSignificantMotionFiltered() {
		return significantMotionFiltered;
	}
	public void setSignificantMotionFiltered(float significantMotionFiltered) {
		this.significantMotionFiltered = significantMotionFiltered;
	}
	public float getStepCounterFiltered() {
		return stepCounterFiltered;
	}
	public void setStepCounterFiltered(float stepCounterFiltered) {
		this.stepCounterFiltered = stepCounterFiltered;
	}
	public float getStepDetectorFiltered() {
		return stepDetectorFiltered;
	}
	public void setStepDetectorFiltered(float stepDetectorFiltered) {
		this.stepDetectorFiltered = stepDetectorFiltered;
	}
	public float[] getGameRotationVectorFiltered() {
		return gameRotationVectorFiltered;
	}
	public void setGameRotationVectorFiltered(float[] gameRotationVectorFiltered) {
		this.gameRotationVectorFiltered = gameRotationVectorFiltered;
	}
	public float[] getGeomagneticRotationVectorFiltered() {
		return geomagneticRotationVectorFiltered;
	}
	public void setGeomagneticRotationVectorFiltered(
			float[] geomagneticRotationVectorFiltered) {
		this.geomagneticRotationVectorFiltered = geomagneticRotationVectorFiltered;
	}
	public float[] getMagneticFieldFiltered() {
		return magneticFieldFiltered;
	}
	public void setMagneticFieldFiltered(float[] magneticFieldFiltered) {
		this.magneticFieldFiltered = magneticFieldFiltered;
	}
	public float[] getMagneticFieldUncalibratedFiltered() {
		return magneticFieldUncalibratedFiltered;
	}
	public void setMagneticFieldUncalibratedFiltered(
			float[] magneticFieldUncalibratedFiltered) {
		this.magneticFieldUncalibratedFiltered = magneticFieldUncalibratedFiltered;
	}
	public float[] getOrientationFiltered() {
		return orientationFiltered;
	}
	public void setOrientationFiltered(float[] orientationFiltered) {
		this.orientationFiltered = orientationFiltered;
	}
	/**
	 * Filtered scalars stay at 0, like the raw ones, until a setter runs.
	 */
	public float getProximityFiltered() {
		return proximityFiltered;
	}
	public void setProximityFiltered(float proximityFiltered) {
		this.proximityFiltered = proximityFiltered;
	}
	public float getAmbientTemperatureFiltered() {
		return ambientTemperatureFiltered;
	}
	public void setAmbientTemperatureFiltered(float ambientTemperatureFiltered) {
		this.ambientTemperatureFiltered = ambientTemperatureFiltered;
	}
	public float getLightFiltered() {
		return lightFiltered;
	}
	public void setLightFiltered(float lightFiltered) {
		this.lightFiltered = lightFiltered;
	}
	public float getPressureFiltered() {
		return pressureFiltered;
	}
	public void setPressureFiltered(float pressureFiltered) {
		this.pressureFiltered = pressureFiltered;
	}
	public float getRelativeHumidityFiltered() {
		return relativeHumidityFiltered;
	}
	public void setRelativeHumidityFiltered(float relativeHumidityFiltered) {
		this.relativeHumidityFiltered = relativeHumidityFiltered;
	}
	public float getTemperatureFiltered() {
		return temperatureFiltered;
	}
	/**
	 * The class declares no constructor, so every field starts at its initializer value until one
	 * of these setters replaces it.
	 */
	public void setTemperatureFiltered(float temperatureFiltered) {
		this.temperatureFiltered = temperatureFiltered;
	}
}
