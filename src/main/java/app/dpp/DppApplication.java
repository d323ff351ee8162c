/*
 * Lets code holding the Application reach its DppManager; DppManager.init rejects any Application
 * that does not implement it.
 */
package app.dpp;

public interface DppApplication
{
	DppManager getDppManager();
}
