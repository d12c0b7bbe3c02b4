import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Collections;

/** Rewrites a pre-AndroidX AAR to AndroidX names: java -cp "target/jetifier/*" Jetify.java in.aar out.aar */
public class Jetify {
    public static void main(String[] args) {
        Processor p = Processor.Companion.createProcessor(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, null, null);
        p.transform(Collections.singleton(new FileMapping(new File(args[0]), new File(args[1]))), false);
    }
}
