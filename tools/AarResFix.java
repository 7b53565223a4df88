import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Rewrites the res/ folder of an exploded AAR so that the old aapt (v1, Debian's) accepts what
 * AAPT2 accepts. Run with the JDK's single-file launcher: java tools/AarResFix.java RES_DIR...
 * <ul>
 *   <li>{@code <id name="x"/>} becomes {@code <item type="id" name="x"/>}</li>
 *   <li>{@code <macro name="m">value</macro>} is dropped and every {@code @macro/m} is replaced by its value</li>
 *   <li>{@code <attr name="android:x" format="..."/>} inside a declare-styleable loses its format</li>
 *   <li>{@code <dimen name="x">30%</dimen>} becomes an item of type dimen, format fraction</li>
 *   <li>outside values/, {@code ="@id/x"} becomes {@code ="@+id/x"} (forward references to ids)</li>
 *   <li>{@code <attr name="android:lStar"/>} (API 31) leaves declare-styleables: Debian's framework-res is API 29;
 *       RGen points the index at the styleable's own {@code lStar} twin</li>
 * </ul>
 */
public class AarResFix {
    private static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    private static final Pattern MACRO = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    private static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([-0-9.]+%p?)</dimen>");
    private static final Pattern API31_STYLEABLE_ATTR = Pattern.compile("\\s*<attr\\s+name=\"android:lStar\"\\s*/>");
    private static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    private static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile(
            "<attr(\\s+format=\"[^\"]*\")?(\\s+name=\"android:[^\"]+\")(\\s+format=\"[^\"]*\")?(\\s*/>)");

    public static void main(String[] args) throws IOException {
        for (String a : args) fix(Path.of(a));
    }

    static void fix(Path res) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Map<String, String> macros = new HashMap<>();
        Map<Path, String> text = new HashMap<>();
        for (Path p : xmls) {
            String t = Files.readString(p, StandardCharsets.UTF_8);
            if (p.getParent().getFileName().toString().startsWith("values")) {
                Matcher m = MACRO.matcher(t);
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
                t = MACRO.matcher(t).replaceAll("");
                t = ID.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
                t = ANDROID_ATTR_FORMAT.matcher(t).replaceAll("<attr$2$4");
                t = API31_STYLEABLE_ATTR.matcher(t).replaceAll("");
                t = FRACTION_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            }
            else {
                // aapt v1 wants an id to exist before "@id/x" refers to it; "@+id/x" creates it
                t = t.replace("=\"@id/", "=\"@+id/");
            }
            text.put(p, t);
        }
        for (Path p : xmls) {
            String t = text.get(p);
            if (!macros.isEmpty()) {
                for (int round = 0; round < 5 && t.contains("@macro/"); round++) {
                    Matcher m = MACRO_REF.matcher(t);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) {
                        String v = macros.get(m.group(1));
                        m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
                    }
                    m.appendTail(sb);
                    t = sb.toString();
                }
            }
            if (!t.equals(Files.readString(p, StandardCharsets.UTF_8))) {
                Files.writeString(p, t, StandardCharsets.UTF_8);
            }
        }
    }
}
