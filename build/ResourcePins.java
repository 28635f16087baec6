/*
 * Reads R.java line by line into a map from resource type to name to id, then walks every file
 * under the res folder to collect the names each type defines, and writes one values XML from
 * both. A type comes from the folder name before its first dash, or, inside values folders, from
 * the tag or its type attribute; id names also come from each @+id/ reference in any XML file. The
 * output first declares every id name as an item, then writes one public entry per collected name.
 * That entry uses the R.java id when there is one and otherwise the next free id of that type.
 * Arguments are read by position: R.java, the res folder, then the output file.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Writes a values file that pins every resource of res/ to the id that R.java gives it, so that
 * aapt's output matches the R.java the code is compiled with. Ids of R.java are declared as items;
 * a name that R.java lacks gets an id above the highest of its type.
 * Usage: java ResourcePins.java R.java resDir out.xml
 */
public class ResourcePins {
    /**
     * Marks which nested R class the fields on the following lines belong to.
     */
    static final Pattern CLASS = Pattern.compile("public static final class (\\w+)");
    /**
     * Only a decimal literal directly followed by the semicolon matches, so a field written in hex
     * is not read.
     */
    static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(\\d+);");
    /**
     * The lookahead needs whitespace after the tag name, so for "<string-array name=" the shorter
     * "string" fails and "string-array" is taken. Group 2 holds the attributes before name, group
     * 3 the name, group 4 the attributes after it.
     */
    static final Pattern NAMED = Pattern.compile("<(string|color|dimen|style|attr|string-array|integer-array|array|bool|integer|drawable|item|enum|flag|declare-styleable)(?=\\s)([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>");
    static final Pattern TYPE_ATTR = Pattern.compile("\\btype=\"(\\w+)\"");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    public static void main(String[] args) throws IOException {
        // Sorted maps, so the output order depends only on names and not on file order.
        Map<String, Map<String, Integer>> rJava = new TreeMap<>();
        // Stays set across lines until the next class header; fields seen before any header are
        // ignored.
        String kind = null;
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) kind = c.group(1);
            Matcher f = FIELD.matcher(line);
            // Styleable fields hold attribute indexes and index arrays rather than resource ids,
            // so they are never pinned.
            if (f.find() && kind != null && !kind.equals("styleable"))
                rJava.computeIfAbsent(kind, k -> new TreeMap<>()).put(f.group(1), Integer.valueOf(f.group(2)));
        }
        // Type to names found under res; a TreeSet drops a name defined in several qualifier
        // folders, such as values and values-zh.
        Map<String, TreeSet<String>> defined = new TreeMap<>();
        Path res = Paths.get(args[1]);
        try (Stream<Path> files = Files.walk(res)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Qualifiers are stripped: "drawable-xhdpi" gives "drawable" and "values-zh-rCN"
                // gives "values".
                String folder = p.getParent().getFileName().toString().split("-")[0];
                String file = p.getFileName().toString();
                // Only XML files are read, so images add just their file name and are never
                // scanned for ids.
                String text = file.endsWith(".xml") ? Files.readString(p, StandardCharsets.UTF_8) : "";
                if (folder.equals("values")) {
                    Matcher m = NAMED.matcher(text);
                    while (m.find()) {
                        String tag = m.group(1), type = tag;
                        if (tag.equals("declare-styleable")) continue;
                        // Enum and flag children of an attr declare ids, and every tag ending in
                        // "array" shares the type "array".
                        if (tag.equals("enum") || tag.equals("flag")) type = "id";
                        if (tag.endsWith("array")) type = "array";
                        if (tag.equals("item")) {
                            // The type attribute may stand before or after name, so both attribute
                            // groups are searched; an item without one is skipped.
                            Matcher t = TYPE_ATTR.matcher(m.group(2) + m.group(4));
                            if (!t.find()) continue;
                            type = t.group(1);
                        }
                        defined.computeIfAbsent(type, k -> new TreeSet<>()).add(m.group(3));
                    }
                } else {
                    // The name is the part before the first dot, so "bg.9.png" gives "bg".
                    defined.computeIfAbsent(folder, k -> new TreeSet<>()).add(file.substring(0, file.indexOf('.')));
                }
                Matcher id = NEW_ID.matcher(text);
                while (id.find()) defined.computeIfAbsent("id", k -> new TreeSet<>()).add(id.group(1));
            }
        }
        // Ids that R.java knows but no res file creates are still declared and pinned.
        defined.computeIfAbsent("id", k -> new TreeSet<>()).addAll(rJava.getOrDefault("id", Map.of()).keySet());
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each id name is declared as an item, so the public entries below have an id resource to
        // refer to.
        for (String name : defined.get("id")) out.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
        for (Map.Entry<String, TreeSet<String>> type : defined.entrySet()) {
            Map<String, Integer> ids = rJava.getOrDefault(type.getKey(), Map.of());
            // The next free id is one above the type's highest R.java id: with ids 0x7f020000 and
            // 0x7f020003 a new name gets 0x7f020004. A type that R.java lacks gets 0.
            int next = ids.values().stream().max(Integer::compare).orElse(-1) + 1;
            for (String name : type.getValue()) {
                Integer id = ids.get(name);
                if (id == null) {
                    if (next == 0) continue; // a type R.java lacks: aapt gives it a type id of its own
                    // New names take ids upward in sorted name order.
                    id = next++;
                }
                // The id is written as unpadded lowercase hex.
                out.append("  <public type=\"").append(type.getKey()).append("\" name=\"").append(name)
                        .append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
            }
        }
        Path target = Paths.get(args[2]);
        // Creates the output folder first, so the write cannot fail on a missing directory.
        Files.createDirectories(target.getParent());
        Files.writeString(target, out.append("</resources>\n").toString(), StandardCharsets.UTF_8);
    }
}
