import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run in generate-sources: unpacks the AARs, puts their classes on the class path,
 * links every resource with aapt2 into target/resources.ap_ with the R classes, writes
 * Robolectric's test_config.properties, and lists the sources Kotlin compiles.
 * Args: basedir aapt2 framework-res.apk buildAll
 */
public class Prepare {
    static Path base, target;
    static String aapt2;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        aapt2 = args[1];
        String framework = args[2];
        boolean all = Boolean.parseBoolean(args[3]);
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path aarDir = Files.createDirectories(target.resolve("aars"));
        Path assets = Files.createDirectories(target.resolve("merged-assets"));

        List<String> runtime = readList(target.resolve("aars-runtime.txt"));
        List<String> test = new ArrayList<>(readList(target.resolve("aars-test.txt")));
        test.removeAll(runtime);

        List<Path> libZips = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (String aar : runtime) {
            Path dir = unpack(Paths.get(aar), aarDir, classes);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                Path zip = aarDir.resolve(dir.getFileName() + ".zip");
                if (!Files.exists(zip)) run(aapt2, "compile", "--dir", res.toString(), "-o", zip.toString());
                libZips.add(zip);
            }
            Path rtxt = dir.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
            }
            copyTree(dir.resolve("assets"), assets);
        }
        for (String aar : test) unpack(Paths.get(aar), aarDir, testClasses);
        copyTree(base.resolve("src/main/assets"), assets);

        Path appZip = target.resolve("res-app.zip");
        Files.deleteIfExists(appZip);
        Path appRes = base.resolve("src/main/res");
        List<String> link = new ArrayList<>(List.of(aapt2, "link", "--auto-add-overlay", "-I", framework,
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(),
                "--java", target.resolve("generated-sources/r").toString(),
                "-o", target.resolve("resources.ap_").toString(), "-A", assets.toString()));
        Path stableIds = base.resolve("build/stable-ids.txt");
        if (Files.exists(stableIds)) link.addAll(List.of("--stable-ids", stableIds.toString()));
        Collections.reverse(libZips);
        for (Path zip : libZips) link.addAll(List.of("-R", zip.toString()));
        if (Files.isDirectory(appRes)) {
            run(aapt2, "compile", "--dir", appRes.toString(), "-o", appZip.toString());
            link.addAll(List.of("-R", appZip.toString()));
        }
        if (!packages.isEmpty()) link.addAll(List.of("--extra-packages", String.join(":", packages)));
        run(link.toArray(new String[0]));

        Path config = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=com.syrino.ringtone\n");

        // Kotlin compiles every source but the left-out list and, unless buildAll, the not-yet-built list.
        Set<String> skipped = new HashSet<>(readList(base.resolve("build/left-out.txt")));
        if (!all) skipped.addAll(readList(base.resolve("build/not-yet-built.txt")));
        List<String> sources = new ArrayList<>();
        for (String root : List.of("src/main/java", "stubs")) {
            Path r = base.resolve(root);
            if (!Files.isDirectory(r)) continue;
            try (Stream<Path> s = Files.walk(r)) {
                s.filter(p -> p.toString().endsWith(".kt") || p.toString().endsWith(".java"))
                        .filter(p -> skipped.stream().noneMatch(x -> base.relativize(p).toString().startsWith(x)))
                        .forEach(p -> sources.add(p.toString()));
            }
        }
        // The build compiles links to the listed sources: target/built-src/main for src/main/java,
        // target/built-src/stubs for stubs.
        Path built = target.resolve("built-src");
        deleteTree(built);
        Files.createDirectories(built.resolve("main"));
        Files.createDirectories(built.resolve("stubs"));
        for (String p : sources) {
            Path rel = base.relativize(Paths.get(p));
            boolean stub = rel.startsWith("stubs");
            Path out = built.resolve(stub ? "stubs" : "main").resolve(rel.subpath(stub ? 1 : 3, rel.getNameCount()).toString());
            Files.createDirectories(out.getParent());
            Files.createSymbolicLink(out, Paths.get(p));
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static List<String> readList(Path p) throws IOException {
        if (!Files.exists(p)) return List.of();
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(p)) {
            for (String part : line.replaceAll("#.*", "").split(File.pathSeparator)) {
                String s = part.trim();
                if (!s.isEmpty()) out.add(s);
            }
        }
        return out;
    }

    static Path unpack(Path aar, Path aarDir, Path classes) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = aarDir.resolve(name);
        Path done = dir.resolve(".done-" + classes.getFileName());
        if (Files.exists(done)) return dir;
        unzip(aar, dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) unzip(jar, classes);
        Files.createFile(done);
        return dir;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to) || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path out = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(out);
                else Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }
}
