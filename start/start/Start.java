package start;

import static org.robolectric.Shadows.shadowOf;

import cn.obtevel.android.advertising.UMOBAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/**
 * The start command: launches SpideRevolution as the system does, then makes the game's script
 * calls given in -Dcalls, separated by ";", and prints what came back. Beside the game's methods
 * (for example "showUmobAds", "LogEvent level1", "SendNotification 1.5 100") it knows "wait
 * seconds", "tap" (the ad), "back", "press label" (a dialog's button) and "screen" (the view tree
 * and the notifications).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoader.class)
public class Start {
    private static final List<String> TAGS = Arrays.asList("UMOBSDK", "FlurryAgent", "YoumiOffersManager",
            "YoumiPointsManager");
    private int logged = 0;

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch();
        System.out.println("launched " + host.top().getClass().getSimpleName());
        printLog();
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + call.trim());
            switch (words[0]) {
                case "wait":
                    host.advance(Long.parseLong(args[0]));
                    break;
                case "tap":
                    host.tap(host.find(UMOBAdView.class));
                    break;
                case "back":
                    host.top().onBackPressed();
                    host.settle();
                    break;
                case "press":
                    host.press(String.join(" ", args));
                    break;
                case "screen":
                    System.out.print(host.screen() + host.notifications());
                    break;
                default:
                    Object result = host.call(words[0], args);
                    if (result != null) {
                        System.out.println("= " + result);
                    }
                    break;
            }
            printLog();
        }
        System.out.print(host.screen());
        System.out.print(host.notifications());
    }

    private void printLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            if (TAGS.contains(item.tag)) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
    }
}
