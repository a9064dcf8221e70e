/*
 * Does the calling build plugin's part for one class file:
 *   inject.groovy <class file> <interface internal name> <implementation internal name>...
 * The file is rewritten in place; look at it with javap -c -p.
 */
import com.cv.media.lib.plugin.mvp.ByteCodeGenerator
import com.cv.media.lib.plugin.mvp.ScanSetting

if (args.length < 2) {
    System.err.println 'usage: inject.groovy <class file> <interface internal name> <implementation internal name>...'
    System.exit(1)
}
ByteCodeGenerator.injectCode(new File(args[0]),
        [new ScanSetting(interfaceName: args[1], classList: args.toList().drop(2))])
