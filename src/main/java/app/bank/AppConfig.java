/*
 * Holds the application-wide settings of a question bank: company and bank identity, version
 * strings, several web addresses, image ids, a pass percentage, display labels and licensing
 * values. Every field is volatile, so a value stored by one thread through a plain setter becomes
 * visible to other threads without locking. The question id counter is the only value updated by
 * read-modify-write. Its three methods are synchronized on the instance, so an increment never
 * interleaves with a read or a reset. Setters store whatever they receive without checks, so null,
 * blank or out-of-range values pass through unchanged.
 */
package app.bank;

public class AppConfig extends SerializableBase {
	private volatile String companyname = "";
	private volatile String companyurl = "";
	private volatile String companycontact = "";
	private volatile String bankname = "";
	private volatile String bankid = "";
	/**
	 * Default prefix, kept until setQidPrefix replaces it; nothing in this class combines it with
	 * the counter below.
	 */
	private volatile String qidPrefix = "com.xyz.scjp_1_5.v1";
	private volatile String qidLogic = "";
	private volatile String majorversion = "";
	private volatile String minorversion = "";
	private volatile String homepageurl = "";
	private volatile String serverurl = "";
	private volatile String updateurl = "";
	 
	/**
	 * Counter behind the question id methods; it starts at 0, so the first incrAndGetMaxQid call
	 * returns 1.
	 */
	private volatile int maxqid = 0;
	
	/**
	 * Image ids start at -1 rather than 0, so an id that was never assigned stays distinct from an
	 * id of 0.
	 */
	private volatile int imageid = -1;
	private volatile int splashimageid = -1;
	private volatile int bigimageid = -1;
	
	/**
	 * Default pass mark; setPasspercent accepts any int, so limits such as 0 to 100 must be kept
	 * by callers.
	 */
	private volatile int passpercent = 67;

	private volatile String banknotes = "";
	private volatile String chatserverurl = "";
	
	private volatile String toughnesslabel = ""; 
	private volatile String sectionlabel = "";
	
	private volatile String minetsviewerversion = "1.0";
	
	/**
	 * Starts false; within this class only setLicensed changes it.
	 */
	private volatile boolean licensed=false;
	private volatile String licenseurl = "www.vendor.example/license";
	private volatile String licenseurlalt = "www.vendor-support.example/license";
	
	
	/**
	 * One comma-separated string of labels; this class never splits it.
	 */
	private volatile String licenseparams = "Order ID, E-Mail";
	private volatile String bankpublickey = "";
	private volatile String bankprivatekey = "";
	private volatile boolean onlinelicensing = false;

	
	
	/**
	 * Shares the instance lock with the two methods below, which keeps every read and write of the
	 * counter in a single order across threads.
	 */
	public synchronized int getMaxQid(){
		return maxqid;
	}
	/**
	 * Pre-increments and returns the new value, so from 5 it stores and returns 6. The lock keeps
	 * two concurrent callers from getting the same id. At Integer.MAX_VALUE the int wraps to
	 * Integer.MIN_VALUE.
	 */
	public synchronized int incrAndGetMaxQid(){
		return ++maxqid;
	}
	/**
	 * Overwrites the counter with any value, including a lower one; after resetMaxQid(10) the next
	 * incrAndGetMaxQid returns 11.
	 */
	public synchronized void resetMaxQid(int v){
		this.maxqid = v;
	}
	public String getCompanyname() {
		return companyname;
	}
	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}
	public String getCompanyurl() {
		return companyurl;
	}
	public void setCompanyurl(String companyurl) {
		this.companyurl = companyurl;
	}
	public String getBankname() {
		return bankname;
	}
	public void setBankname(String bankname) {
		this.bankname = bankname;
	}
	public String getBankid() {
		return bankid;
	}
	public void setBankid(String bankid) {
		this.bankid = bankid;
	}
	public String getQidPrefix() {
		return qidPrefix;
	}
	
	public void setQidPrefix(String qidPrefix) {
		this.qidPrefix = qidPrefix;
	}
	
	public String getQidLogic() {
		return qidLogic;
	}
	public void setQidLogic(String qidLogic) {
		this.qidLogic = qidLogic;
	}
	public String getMajorversion() {
		return majorversion;
	}
	public void setMajorversion(String majorversion) {
		this.majorversion = majorversion;
	}
	public String getMinorversion() {
		return minorversion;
	}
	public void setMinorversion(String minorversion) {
		this.minorversion = minorversion;
	}
	public String getUpdateurl() {
		return updateurl;
	}
	public void setUpdateurl(String updateurl) {
		this.updateurl = updateurl;
	}
	public String getCompanycontact() {
		return companycontact;
	}
	public void setCompanycontact(String companycontact) {
		this.companycontact = companycontact;
	}
	
	
	public int getImageid() {
		return imageid;
	}
	public void setImageid(int imageid) {
		this.imageid = imageid;
	}
	public int getSplashimageid() {
		return splashimageid;
	}
	public void setSplashimageid(int splashimageid) {
		this.splashimageid = splashimageid;
	}
	public String getLicenseurl() {
		return licenseurl;
	}
	public void setLicenseurl(String licenseurl) {
		this.licenseurl = licenseurl;
	}

	public String getLicenseurlalt() {
		return licenseurlalt;
	}
	public void setLicenseurlalt(String licenseurlalt) {
		this.licenseurlalt = licenseurlalt;
	}
	public String getLicenseparams() {
		return licenseparams;
	}
	public void setLicenseparams(String licenseparams) {
		this.licenseparams = licenseparams;
	}
	public String getBankpublickey() {
		return bankpublickey;
	}
	public void setBankpublickey(String bankpublickey) {
		this.bankpublickey = bankpublickey;
	}
	public boolean isLicensed() {
		return licensed;
	}
	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}
	public String getBankprivatekey() {
		return bankprivatekey;
	}
	public void setBankprivatekey(String bankprivatekey) {
		this.bankprivatekey = bankprivatekey;
	}
	public boolean isOnlinelicensing() {
		return onlinelicensing;
	}
	public void setOnlinelicensing(boolean onlinelicensing) {
		this.onlinelicensing = onlinelicensing;
	}
	public int getBigimageid() {
		return bigimageid;
	}
	public void setBigimageid(int bigimageid) {
		this.bigimageid = bigimageid;
	}
	public int getPasspercent() {
		return passpercent;
	}
	/**
	 * No range check: values below 0 or above 100 are stored as given.
	 */
	public void setPasspercent(int passpercent) {
		this.passpercent = passpercent;
	}
	public String getHomepageurl() {
		return homepageurl;
	}
	public void setHomepageurl(String homepageurl) {
		this.homepageurl = homepageurl;
	}
	public String getServerurl() {
		return serverurl;
	}
	public void setServerurl(String serverurl) {
		this.serverurl = serverurl;
	}
	public String getBanknotes() {
		return banknotes;
	}
	public void setBanknotes(String banknotes) {
		this.banknotes = banknotes;
	}
	public String getChatserverurl() {
		return chatserverurl;
	}
	public void setChatserverurl(String chatserverurl) {
		this.chatserverurl = chatserverurl;
	}
	public String getToughnesslabel() {
		return toughnesslabel;
	}
	public void setToughnesslabel(String toughnesslabel) {
		this.toughnesslabel = toughnesslabel;
	}
	public String getSectionlabel() {
		return sectionlabel;
	}
	public void setSectionlabel(String sectionlabel) {
		this.sectionlabel = sectionlabel;
	}
	public String getMinetsviewerversion() {
		return minetsviewerversion;
	}
	public void setMinetsviewerversion(String minetsviewerversion) {
		this.minetsviewerversion = minetsviewerversion;
	}	

}
