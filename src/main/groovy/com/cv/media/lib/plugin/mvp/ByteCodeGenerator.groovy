/*
 * Rewrites one compiled class file with ASM. A method named registerMVPComponent gets calls that
 * construct and register each listed implementation class. A method named attachBaseContext is
 * made to call registerMVPComponent first. injectCode keeps only settings that have class lists
 * and builds a generator whose start method writes the transformed bytes to a sibling ".opt" file,
 * deletes the original and renames the output into its place. The class visitor records the class
 * and superclass names, wraps matching methods, and adds an attachBaseContext override only if the
 * class had none.
 */
package com.cv.media.lib.plugin.mvp

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

public class ByteCodeGenerator {
    /**
     * 需要生成字节码的方法名称
     */
    static final String GENERATE_TO_METHOD_NAME = 'registerMVPComponent'
    static final String INVOKEPOINT_METHOD_NAME = "attachBaseContext"
    /**
     * Descriptor of a method that takes one android.content.Context and returns void. Existing
     * methods are matched by name only, never against this descriptor.
     */
    static final String INVOKEPOINT_METHOD_DESC = "(Landroid/content/Context;)V"

    /**
     * 需要生成字节码的MVP接口信息
     */
    List<ScanSetting> scanSettings
    /**
     * 需要特殊处理的class文件
     */
    File injectClassFile

    public ByteCodeGenerator(List<ScanSetting> scanSettings,File injectClassFile) {
        this.scanSettings = scanSettings
        this.injectClassFile = injectClassFile
    }

    public void start(){
        // The output is written next to the input so the rename stays in the same directory. A
        // leftover file from an earlier run is removed first.
        def optClassFile = new File(injectClassFile.getParent(), injectClassFile.name + ".opt")

        if (optClassFile.exists()) {
            optClassFile.delete()
        }
        FileOutputStream outputStream = new FileOutputStream(optClassFile)
        InputStream inputStream = new FileInputStream(injectClassFile)
        // The whole class is transformed in memory before any byte is written, so a failure in
        // inject leaves the original file in place.
        outputStream.write(inject(inputStream))
        outputStream.close()
        inputStream.close()
        //删除原来的class文件
        injectClassFile.delete()
        //重命名生成的文件为原来的文件名
        optClassFile.renameTo(injectClassFile)
    }


    private byte[] inject(InputStream inputStream) {
        ClassReader cr = new ClassReader(inputStream)
        // COMPUTE_MAXS recomputes the max stack and local sizes so the added instructions are
        // accounted for.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS)
        ClassVisitor cv = new MyClassVisitor(Opcodes.ASM5, cw)
        cr.accept(cv, ClassReader.EXPAND_FRAMES)
        return cw.toByteArray()
    }

    /**
     * 扫描class文件,并对特定类进行特殊处理的入口方法
     *  @param classFile 需要生成字节码的class文件
     *
     *  @param info      需要生成字节码的MVP接口信息
     */
    public static void injectCode(File classFile, List<ScanSetting> info) {
        List arr = []
        // Nothing happens for a missing file, a directory, or a null or empty settings list. If
        // every class list is empty, the generator still runs with an empty list, so
        // attachBaseContext is still handled.
        if (null != classFile && classFile.exists() && classFile.isFile() && null != info && info.size() > 0) {
            info.each { ScanSetting item ->
                if (null != item.classList && item.classList.size() > 0) {
                    arr.add(item)
                }
            }
            (new ByteCodeGenerator(arr, classFile)).start()
        }
    }


    public class MyClassVisitor extends ClassVisitor {
        boolean needInsertInvokePoint = true
        private String superName
        private String className

        public MyClassVisitor(int api, ClassVisitor cv) {
            super(api, cv)
        }

        @Override
        void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            super.visit(version, access, name, signature, superName, interfaces)
            // ASM calls visit before any visitMethod, so these names are set before the method
            // visitors and visitEnd need them.
            this.superName = superName
            this.className = name
        }

        @Override
        MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions)
            // Matching is by name only, so any attachBaseContext overload, whatever its
            // descriptor, is wrapped and also suppresses the added override.
            if (name == GENERATE_TO_METHOD_NAME) {
                mv = new RegMethodVisitor(Opcodes.ASM5, mv)
            } else if (name == INVOKEPOINT_METHOD_NAME) {
                //如果修改了，就不再新添加了
                needInsertInvokePoint = false
                mv = new InvokeRegMethodVisitor(Opcodes.ASM5, mv, superName, className)
            }

            return mv
        }

        @Override
        void visitEnd() {
            // visitEnd follows every visitMethod, so the flag is final at this point.
            if (needInsertInvokePoint) {
                insertInvokePointMethod()
            }
            super.visitEnd()
        }

        /**
         * 添加方法
         *   protected void attachBaseContext(Context newBase) {
         *      registerMVPComponent();
         *      super.attachBaseContext(newBase);
         *  }
         */
        public void insertInvokePointMethod() {

            // This writes straight to the delegate writer rather than this visitor's visitMethod,
            // so the new method is not wrapped a second time.
            MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PROTECTED,
                    INVOKEPOINT_METHOD_NAME, INVOKEPOINT_METHOD_DESC, null, null)

            mv.visitVarInsn(Opcodes.ALOAD, 0) //this

            // Assumes registerMVPComponent is a no-argument instance method declared on or
            // inherited by this class.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.className, GENERATE_TO_METHOD_NAME
                    , "()V", false)//INVOKEVIRTUAL

            mv.visitVarInsn(Opcodes.ALOAD, 0) //this
            mv.visitVarInsn(Opcodes.ALOAD, 1) //context //newBase
            // INVOKESPECIAL on the superclass runs the parent's implementation, which is what
            // super.attachBaseContext(newBase) compiles to.
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, INVOKEPOINT_METHOD_NAME,
                    INVOKEPOINT_METHOD_DESC, false)//INVOKESPECIAL

            mv.visitInsn(Opcodes.RETURN)
            // COMPUTE_MAXS computes the sizes here; the arguments are ignored.
            mv.visitMaxs(0, 0)
            mv.visitEnd()
        }


    }

    public class InvokeRegMethodVisitor extends MethodVisitor {

        private String superName
        private String className

        public InvokeRegMethodVisitor(int api, MethodVisitor mv, String superName, String className) {
            super(api, mv)
            this.superName = superName
            this.className = className
        }

        @Override
        void visitCode() {
            super.visitCode()

            // Emitted right after visitCode, so registration runs before the method's original
            // body, including its super call.
            mv.visitVarInsn(Opcodes.ALOAD, 0) //this
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className,
                    GENERATE_TO_METHOD_NAME, "()V", false)
        }
    }

    public class RegMethodVisitor extends MethodVisitor {

        public RegMethodVisitor(int api, MethodVisitor mv) {
            super(api, mv)
        }

        @Override
        public void visitCode() {

            //generate code into this method
            scanSettings.each { ScanSetting setting ->
                if (setting.interfaceName.endsWith("MVPInfoFiller")) {
                    setting.classList.each { String implName ->

                        /**************************************************************
                         *                 generate code as follow:
                         *                 register(new Impl())
                         ***************************************************************/

                        mv.visitTypeInsn(Opcodes.NEW, implName)
                        mv.visitInsn(Opcodes.DUP)
                        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, implName, "<init>", "()V", false)
                        // The static register method's parameter type is the setting's interface.
                        // For example, interface a/b/MVPInfoFiller gives the descriptor
                        // (La/b/MVPInfoFiller;)V.
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, ScanSetting.REGISTER_CLASS_FULL,
                                ScanSetting.REGISTER_METHOD_NAME, "(L${setting.interfaceName};)V", false)
                    }
                }
            }
            // All generated calls come before the method's existing instructions, one block per
            // implementation class in list order.
            super.visitCode()
        }

    }
}
