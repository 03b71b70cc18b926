import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays the agent auto-upgrade's part: "UpgradeExample INSTALL_DIR/ UPDATE_DIR" copies each file
 * under UPDATE_DIR to the same name under INSTALL_DIR, calling the helper around the update and
 * around each file.
 */
public class UpgradeExample {

	public static void main(String[] args) throws Exception {
		ega_win2012_719_29I helper = new ega_win2012_719_29I(args[0]);
		Path update = Paths.get(args[1]);
		// Files are listed before any helper call, so the walk covers only what UPDATE_DIR held at
		// the start.
		List<Path> files = Files.walk(update).filter(Files::isRegularFile).collect(Collectors.toList());
		helper.preInstallProcessing();
		for (Path file : files) {
			// Relative names such as "lib/eg_agent.jar" are what the helper receives.
			String name = update.relativize(file).toString();
			helper.filePreProcessing(name);
			Path target = Paths.get(args[0], name);
			Files.createDirectories(target.getParent());
			Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			helper.filePostProcessing(name);
		}
		helper.postInstallProcessing();
	}
}
