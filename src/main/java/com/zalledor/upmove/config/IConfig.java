package com.zalledor.upmove.config;

/**
 * Interface for different versions of Upmove. May used to implement features within
 * different versions.
 *
 */
public interface IConfig {

	/**
	 * Returns the name of the folder which is used internally
	 * 
	 * @return the name of the folder which is used internally
	 */
	public String getInternalFolderName();

	/**
	 * Returns the id which represents the client we are running on
	 */
	public int getClientID();

	/**
	 * This returns a folder path setting, separate from getInternalFolderName, which returns only
	 * a folder name.
	 */
	public String getBaseFolder();
	
	/**
	 * For android version this returns the encoded public key of google play
	 * 
	 * @return the encoded public key of google play
	 */
	public String getBase64EncodedPublicKey();

	/**
	 * Returns if skiing features should be activated by default(normally
	 * depending on latitude and longitude it is automatically activated)
	 * 
	 * @return true if automatically by default skiing features should be
	 *         activated, false if they have to be deactivated automatically
	 *         (there is still the possibility to manually activate them within
	 *         the preferences screen)
	 */
	public boolean isSkiApp();
	
	/**
	 * This is a per-implementation flag; each IConfig decides the answer for its version.
	 */
	public boolean isActivityLogStandalone();
	
	public boolean isDreiVersion();

}
