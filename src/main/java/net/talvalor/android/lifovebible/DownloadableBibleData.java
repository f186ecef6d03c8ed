/*
 * Holds a Bible version code together with its data URL and display name; each field defaults to
 * an empty string.
 */
package net.talvalor.android.lifovebible;

class DownloadableBibleData {
	
	String bibleVer="";
	String dataURL="";	
	String bibleName="";
	
	public DownloadableBibleData(String bibleVer, String dataURL, String bibleName) {
		this.bibleVer=bibleVer;
		this.dataURL=dataURL;
		this.bibleName=bibleName;
	}
}
