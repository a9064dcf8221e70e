package com.cv.media.lib.plugin.mvp

/**
 * One scanned interface and the classes that implement it, as the calling build plugin hands them
 * to ByteCodeGenerator.injectCode. Names are internal names, with slashes.
 */
class ScanSetting {
    /**
     * The app's runtime class whose static register method receives each new implementation.
     */
    static final String REGISTER_CLASS_FULL = 'com/cv/media/lib/mvp/MVPRegister'
    static final String REGISTER_METHOD_NAME = 'register'

    /**
     * Internal name of the scanned interface, e.g. com/x/MVPInfoFiller.
     */
    String interfaceName
    /**
     * Internal names of the interface's implementation classes.
     */
    List<String> classList
}
