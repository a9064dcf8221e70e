/*
 * Compiles a small set of Java sources into a temporary folder before each test, rewrites one
 * class file with ByteCodeGenerator.injectCode, then loads everything in a fresh class loader and
 * runs the result. The compiled classes append to the static MVPRegister.log list, so one list
 * records the registrations, the original method bodies and the super calls in the order they ran.
 * Each test asserts that order, including that the implementation of the second interface,
 * app/Other, never appears.
 */
package com.cv.media.lib.plugin.mvp

import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import javax.tools.ToolProvider
import java.lang.reflect.Modifier

class ByteCodeGeneratorTest {
    /**
     * The rule gives every test new folders, so a class rewritten in one test is never seen by
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    File classes
    /**
     * Set only by newInstance; log and attachBaseContext read it, so newInstance must run before
     * them.
     */
    ClassLoader loader

    /**
     * Keys are internal names and double as relative source paths; the log holds both strings and
     * Context objects so one list shows their order.
     */
    static final Map<String, String> SOURCES = [
            'android/content/Context': 'package android.content; public class Context {}',
            'com/cv/media/lib/mvp/MVPRegister': '''package com.cv.media.lib.mvp;
                public class MVPRegister {
                    public static java.util.List<Object> log = new java.util.ArrayList<>();
                    public static void register(app.MVPInfoFiller f) { log.add("fill " + f.getClass().getName()); }
                }''',
            'app/MVPInfoFiller': 'package app; public interface MVPInfoFiller {}',
            'app/Filler1': 'package app; public class Filler1 implements MVPInfoFiller {}',
            'app/Filler2': 'package app; public class Filler2 implements MVPInfoFiller {}',
            'app/Other': 'package app; public interface Other {}',
            'app/OtherImpl': 'package app; public class OtherImpl implements Other {}',
            'app/Base': '''package app; public class Base {
                protected void attachBaseContext(android.content.Context c) { com.cv.media.lib.mvp.MVPRegister.log.add(c); }
            }''',
            // App1 has no attachBaseContext, App2 has one.
            'app/App1': '''package app; public class App1 extends Base {
                public void registerMVPComponent() { com.cv.media.lib.mvp.MVPRegister.log.add("own"); }
            }''',
            'app/App2': '''package app; public class App2 extends Base {
                public void registerMVPComponent() { com.cv.media.lib.mvp.MVPRegister.log.add("own"); }
                protected void attachBaseContext(android.content.Context c) {
                    com.cv.media.lib.mvp.MVPRegister.log.add("body"); super.attachBaseContext(c);
                }
            }''',
    ]

    /**
     * The second setting checks that implementations of other interfaces are not passed to
     * register.
     */
    static final List<ScanSetting> SETTINGS = [
            new ScanSetting(interfaceName: 'app/MVPInfoFiller', classList: ['app/Filler1', 'app/Filler2']),
            new ScanSetting(interfaceName: 'app/Other', classList: ['app/OtherImpl']),
    ]

    @Before
    void compileInputs() {
        File sources = tmp.newFolder('src')
        classes = tmp.newFolder('classes')
        List<String> files = SOURCES.collect { name, text ->
            File file = new File(sources, name + '.java')
            file.parentFile.mkdirs()
            file.text = text
            file.path
        }
        // Class files are compiled for the Java 8 format, and a result of 0 means every source
        // compiled.
        assert ToolProvider.systemJavaCompiler.run(null, null, null, '--release', '8', '-d', classes.path, *files) == 0
    }

    File classFile(String name) {
        new File(classes, name + '.class')
    }

    /** Loads the classes, rewritten or not, in a fresh class loader and makes a new instance. */
    Object newInstance(String name) {
        // A null parent keeps the test's own classpath out, and a new loader on each call reads
        // the rewritten bytes and starts with an empty log.
        loader = new URLClassLoader([classes.toURI().toURL()] as URL[], (ClassLoader) null)
        loader.loadClass(name).newInstance()
    }

    List log() {
        // Returns the log of the MVPRegister loaded by the current loader, not of any other copy.
        loader.loadClass('com.cv.media.lib.mvp.MVPRegister').log
    }

    Object attachBaseContext(Object app) {
        // getDeclaredMethod searches only the class itself, so for App1 this finds the method only
        // if the rewrite added it.
        def method = app.class.getDeclaredMethod('attachBaseContext', loader.loadClass('android.content.Context'))
        assert Modifier.isProtected(method.modifiers)
        method.accessible = true
        // The Context comes from the same loader, so its type matches the method's parameter.
        def context = method.parameterTypes[0].newInstance()
        method.invoke(app, context)
        context
    }

    @Test
    void registerMVPComponentRegistersEachMVPInfoFillerImplementationInOrderBeforeItsBody() {
        ByteCodeGenerator.injectCode(classFile('app/App2'), SETTINGS)
        newInstance('app.App2').registerMVPComponent()
        // Registration calls come first, in classList order, and then the method's own body runs.
        assert log() == ['fill app.Filler1', 'fill app.Filler2', 'own']
    }

    @Test
    void existingAttachBaseContextCallsRegisterMVPComponentFirst() {
        ByteCodeGenerator.injectCode(classFile('app/App2'), SETTINGS)
        def context = attachBaseContext(newInstance('app.App2'))
        // The injected call runs before the existing body, which then reaches Base through super
        // and logs the context.
        assert log() == ['fill app.Filler1', 'fill app.Filler2', 'own', 'body', context]
    }

    @Test
    void classWithoutAttachBaseContextGainsOneThatRegistersThenCallsSuper() {
        ByteCodeGenerator.injectCode(classFile('app/App1'), SETTINGS)
        def context = attachBaseContext(newInstance('app.App1'))
        // The added method calls registerMVPComponent and then Base, so the context comes last.
        assert log() == ['fill app.Filler1', 'fill app.Filler2', 'own', context]
    }

    @Test
    void fileIsReplacedInPlaceAndLeftoverOptIsRemoved() {
        // A leftover .opt file beside the class must be gone afterwards, and App1.class must be
        // the only App1 entry.
        File optFile = new File(classes, 'app/App1.class.opt')
        optFile.text = 'left from an earlier run'
        ByteCodeGenerator.injectCode(classFile('app/App1'), SETTINGS)
        assert !optFile.exists()
        assert new File(classes, 'app').list().findAll { it.startsWith('App1') } == ['App1.class']
        attachBaseContext(newInstance('app.App1'))
    }

    @Test
    void missingFileDirectoryOrNoSettingsDoNothing() {
        File missing = classFile('app/Missing')
        byte[] before = classFile('app/App1').bytes
        // A null file, a missing file, a directory and null or empty settings must each leave App1
        // unchanged and create no file.
        ByteCodeGenerator.injectCode(null, SETTINGS)
        ByteCodeGenerator.injectCode(missing, SETTINGS)
        ByteCodeGenerator.injectCode(new File(classes, 'app'), SETTINGS)
        ByteCodeGenerator.injectCode(classFile('app/App1'), null)
        ByteCodeGenerator.injectCode(classFile('app/App1'), [])
        assert !missing.exists() && !new File(classes, 'app.opt').exists()
        assert classFile('app/App1').bytes == before
    }

    @Test
    void settingsWithoutClassesAreDroppedAndTheClassIsStillRewritten() {
        // Without an interface name a kept setting would fail in registerMVPComponent.
        ByteCodeGenerator.injectCode(classFile('app/App1'), [new ScanSetting(classList: null), new ScanSetting(classList: [])])
        // With no classes to register, only the own body and the super call remain.
        def context = attachBaseContext(newInstance('app.App1'))
        assert log() == ['own', context]
    }
}
