package com.melteto.models;

public class Permission {

	private Long user_id;
	private int type;
	private int type_id;
	private int read;
	private int write;
	private int role_management;
	private int research;
	private int modified_date;
	private int hospital;
	private int district;
	private int nation;

	public int getHospital() {
		return hospital;
	}

	public void setHospital(int hospital) {
		this.hospital = hospital;
	}

	public int getDistrict() {
		return district;
	}

	public void setDistrict(int district) {
		this.district = district;
	}

	public int getNation() {
		return nation;
	}

	public void setNation(int nation) {
		this.nation = nation;
	}

	public Permission(Long user_id, int type, int type_id, int read,
			int write, int role_management, int research, int modified_date, int hospital, int district, int nation) {
		super();
		this.user_id = user_id;
		this.type = type;
		this.type_id = type_id;
		this.read = read;
		this.write = write;
		this.role_management = role_management;
		this.research = research;
		this.modified_date = modified_date;
		this.hospital = hospital;
		this.district = district;
		this.nation = nation;
	}

	public Permission() {
		super();
	}

	/**
	 * @return the user_id
	 */
	public Long getUser_id() {
		return user_id;
	}

	/**
	 * @param user_id the user_id to set
	 */
	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the type_id
	 */
	public int getType_id() {
		return type_id;
	}

	/**
	 * @param type_id the type_id to set
	 */
	public void setType_id(int type_id) {
		this.type_id = type_id;
	}

	/**
	 * @return the read
	 */
	public int getRead() {
		return read;
	}

	/**
	 * @param read the read to set
	 */
	public void setRead(int read) {
		this.read = read;
	}

	/**
	 * @return the write
	 */
	public int getWrite() {
		return write;
	}

	/**
	 * @param write the write to set
	 */
	public void setWrite(int write) {
		this.write = write;
	}

	/**
	 * @return the role_management
	 */
	public int getRole_management() {
		return role_management;
	}

	/**
	 * @param role_management the role_management to set
	 */
	public void setRole_management(int role_management) {
		this.role_management = role_management;
	}


	/**
	 * @return the research
	 */
	public int getResearch() {
		return research;
	}

	/**
	 * @param research the research to set
	 */
	public void setResearch(int research) {
		this.research = research;
	}

	/**
	 * @return the modified_date
	 */
	public int getModified_date() {
		return modified_date;
	}

	/**
	 * @param modified_date the modified_date to set
	 */
	public void setModified_date(int modified_date) {
		this.modified_date = modified_date;
	}
	

	

}
