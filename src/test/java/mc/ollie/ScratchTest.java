package mc.ollie;
import org.junit.jupiter.api.Test;
class ScratchTest extends PluginTest {
    @Test void scratch() throws Exception {
        for (String s : out) System.out.println(s);
        run("join Alex 10.0.0.1","join Bob 10.0.0.1","op Alex","give Bob DIAMOND 5","give Bob IRON_HELMET 1 armor","die Bob fell","Alex: /alts Bob","Alex: /restoreinv Bob","view Alex","click Alex 10","view Alex","Alex: /timeline Bob","view Alex", "Alex: /sethome base", "Alex: /home base", "wait 4", "tab Alex: /home b", "inv Bob");
        for (String s : out) System.out.println(s);
    }
}
