// Build step, run by maven-antrun-plugin in generate-sources (args: project dir, build dir).
// Maven puts no AAR on a class path: this copies the classes of the AARs that maven-dependency-plugin
// set aside (aars/main, aars/test) into classes and test-classes, then runs aapt, which makes R for
// the app and for each library whose R.txt is not empty, and the resource package Robolectric reads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
	public static void main(String[] args) throws Exception {
		Path base = Paths.get(args[0]), target = Paths.get(args[1]);
		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"-M", base.resolve("src/main/AndroidManifest.xml").toString(),
				"-I", "/usr/share/android-framework-res/framework-res.apk",
				"-S", base.resolve("src/main/res").toString(), "-A", base.resolve("src/main/assets").toString()));
		Set<String> packages = new TreeSet<>();
		for (String kind : new String[] {"main", "test"}) {
			File[] aars = target.resolve("aars").resolve(kind).toFile().listFiles();
			if (aars == null) continue;
			Arrays.sort(aars);
			Path classes = target.resolve(kind.equals("main") ? "classes" : "test-classes");
			for (File aar : aars) {
				Path res = target.resolve("aar-res").resolve(aar.getName()).resolve("res");
				boolean hasRes = false;
				try (ZipFile zip = new ZipFile(aar)) {
					for (ZipEntry e : Collections.list(zip.entries())) {
						String n = e.getName();
						if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
							copyJar(zip.getInputStream(e), classes);
						} else if (kind.equals("main") && n.startsWith("res/") && !e.isDirectory()) {
							copy(zip.getInputStream(e), res.resolve(n.substring(4)));
							hasRes = true;
						}
					}
					ZipEntry rtxt = zip.getEntry("R.txt"), manifest = zip.getEntry("AndroidManifest.xml");
					if (kind.equals("main") && rtxt != null && manifest != null
							&& zip.getInputStream(rtxt).readAllBytes().length > 0) {
						Matcher m = Pattern.compile("package=\"([^\"]+)\"")
								.matcher(new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8"));
						if (m.find()) packages.add(m.group(1));
					}
				}
				// support-compat 28's res clash with androidx.core's in aapt 1; their R comes from androidx.core's names
				if (hasRes && !aar.getName().startsWith("com.android.support.")) {
					cmd.add("-S");
					cmd.add(res.toString());
				}
			}
		}
		Path gen = target.resolve("generated-sources/r");
		Files.createDirectories(gen);
		cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(),
				"-F", target.resolve("resources.ap_").toString()));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
	}

	static void copyJar(InputStream in, Path classes) throws IOException {
		ZipInputStream jar = new ZipInputStream(in);
		for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
			String n = e.getName();
			if (e.isDirectory() || n.startsWith("META-INF") || n.endsWith("module-info.class")) continue;
			copy(jar, classes.resolve(n));
		}
	}

	static void copy(InputStream in, Path to) throws IOException {
		Files.createDirectories(to.getParent());
		Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
	}
}
