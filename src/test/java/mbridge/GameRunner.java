package mbridge;

import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs each test in a game of its own: MicroEmulator's Headless launches mbridge.GMIDlet on an
 * empty record store (startApp and its trial check included), and the test class is loaded again
 * by that MIDlet's class loader, so that it sees the game's own classes and statics.
 */
public class GameRunner extends BlockJUnit4ClassRunner {

    public GameRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                Headless.main(new String[] { "mbridge.GMIDlet" });
                MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                loader.addURL(GameRunner.class.getProtectionDomain().getCodeSource().getLocation());
                Class<?> inGame = loader.loadClass(method.getDeclaringClass().getName());
                try {
                    inGame.getMethod(method.getName()).invoke(inGame.getDeclaredConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
