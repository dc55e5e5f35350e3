/*
 * Holds five strings for one device (serial number, project id, MAC, name and IP), with a getter
 * and setter for each, and counts two instances as equal when all five match.
 */
package hu.gardaria.inf.devices;

public class Device {
	
	private String serialNumber;
	private String projectId;
	private String MAC;
	private String name;
	private String IP;
	
	public Device(String serialNumber, String projectId, String mAC,
			String name, String iP) {
		super();
		this.serialNumber = serialNumber;
		this.projectId = projectId;
		MAC = mAC;
		this.name = name;
		IP = iP;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getMAC() {
		return MAC;
	}

	public void setMAC(String mAC) {
		MAC = mAC;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIP() {
		return IP;
	}

	public void setIP(String iP) {
		IP = iP;
	}
	
	/**
	 * Only an object whose class is exactly Device can match, so an instance of a subclass never
	 * equals a Device. Each field is compared with String.equals, which is case-sensitive.
	 */
	@Override
	public boolean equals(Object o){
		if(o == null || !o.getClass().equals(Device.class)){
			return false;
		}
		Device d = (Device) o;
		if(d.getProjectId().equals(this.getProjectId()) && d.getSerialNumber().equals(this.getSerialNumber()) && d.getMAC().equals(this.getMAC()) && d.getName().equals(this.getName()) && d.getIP().equals(this.getIP())){
			return true;
		}
		else return false;
	}
	
}
