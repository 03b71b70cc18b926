/**
 * What the agent's auto-upgrade calls on a helper that it loads from the install folder: once
 * before and once after an update, and before and after each file that the update copies.
 */
public interface UpgradeHelper {

	void preInstallProcessing();

	/**
	 * fullName is relative to the install folder, as in "lib/eg_agent.jar".
	 */
	void filePreProcessing(String fullName);

	void filePostProcessing(String fullName);

	void postInstallProcessing();
}
