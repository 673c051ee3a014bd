/*
 * Tests the chat hover handler of ChatItemTooltipMixin by running it on a real class_332. ASM
 * reads the mixin's class file, renames it, clears its abstract flag and sets class_332 as its
 * superclass. It also rewrites the constructor so that it calls class_332's constructor with the
 * client. The class is then defined in this package. The test builds a hover style showing an
 * item, holds CTRL, invokes the hook by reflection and checks that a roll line was drawn to the
 * right of the hover point.
 */
package cody.bgplus.client.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.tooltips.ItemTooltipsTest;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The chat-hover handler run on a DrawContext, its class put under class_332 as applying the mixin would. */
class ChatItemTooltipMixinTest {
    /**
     * Internal name with slashes, the form ASM uses for class names and for the resource path of
     * the class file.
     */
    private static final String MIXIN = "cody/bgplus/client/mixin/ChatItemTooltipMixin";

    /** The mixin class renamed, made concrete and extending class_332, its constructor calling class_332(client). */
    private static Class<?> mixedIntoDrawContext() throws Exception {
        // COMPUTE_MAXS recomputes the maximum stack size, which grows because the rewritten
        // constructor pushes an extra argument.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // The "Applied" suffix gives the new class a name that cannot clash with the mixin class
        // already known to this class loader.
        ClassVisitor rebase = new ClassVisitor(Opcodes.ASM9, new ClassRemapper(w, new SimpleRemapper(MIXIN, MIXIN + "Applied"))) {
            @Override
            public void visit(int v, int access, String name, String sig, String sup, String[] itfs) {
                // Clearing ACC_ABSTRACT lets getConstructor().newInstance() create the class.
                // Replacing the superclass lets the instance be cast to class_332 and inherit its
                // drawing methods.
                super.visit(v, access & ~Opcodes.ACC_ABSTRACT, name, sig, "net/minecraft/class_332", itfs);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                MethodVisitor mv = super.visitMethod(access, name, desc, sig, ex);
                // Only constructors are rewrapped; every other method is copied unchanged.
                return !name.equals("<init>") ? mv : new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String n, String d, boolean itf) {
                        // Only the call to Object's constructor is replaced; any other call is
                        // copied as it was.
                        if (op != Opcodes.INVOKESPECIAL || !owner.equals("java/lang/Object")) { super.visitMethodInsn(op, owner, n, d, itf); return; }
                        // The receiver is already on the stack from the original constructor code.
                        // Pushing the client from method_1551 supplies the one argument that
                        // class_332's constructor takes.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "net/minecraft/class_310", "method_1551", "()Lnet/minecraft/class_310;", false);
                        super.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraft/class_332", "<init>", "(Lnet/minecraft/class_310;)V", false);
                    }
                };
            }
        };
        try (InputStream in = ChatItemTooltipMixinTest.class.getResourceAsStream("/" + MIXIN + ".class")) {
            new ClassReader(in).accept(rebase, 0);
        }
        // A class defined through this lookup lands in the test's own package and loader, which
        // matches the mixin's package.
        return MethodHandles.lookup().defineClass(w.toByteArray());
    }

    @Test
    void chatHoverDrawsPanelBesideTooltip() throws Exception {
        class_310 mc = ItemTooltipsTest.game();
        // A hover event that shows an item built by ItemTooltipsTest.learned, used as the chat
        // style being hovered.
        class_2583 style = class_2583.field_24360.method_10949(new class_2568(class_2568.class_5247.field_24343,
                new class_2568.class_5249(ItemTooltipsTest.learned("T_CHAT", 15))));
        Class<?> c = mixedIntoDrawContext();
        class_332 g = (class_332) c.getConstructor().newInstance();
        Method hook = c.getDeclaredMethod("bgplus$chatItemSidePanel", class_327.class, class_2583.class, int.class, int.class, CallbackInfo.class);
        hook.setAccessible(true);
        // CTRL is held to bring up the side panel and is released in finally, so later tests never
        // see it held.
        ItemTooltipsTest.key(ItemTooltipsTest.CTRL, true);
        try {
            // The hover point is at 10,40. The callback info names the injected method and is not
            // cancellable.
            hook.invoke(g, mc.field_1772, style, 10, 40, new CallbackInfo("method_51441", false));
        } finally {
            ItemTooltipsTest.key(ItemTooltipsTest.CTRL, false);
        }
        // x > 30 shows that the roll line was drawn beside the tooltip rather than at the hover
        // point.
        assertTrue(g.drawnTexts().stream().anyMatch(t -> t.text().equals("\u25c6 Roll 50%") && t.x() > 30), g.drawnTexts().toString());
    }
}
