/*
 * A form that shows either a numbered list of ranked entries or a single offer message, each with
 * an OK and a Cancel command. It forwards the user's choice to a RankingListener. The show methods
 * replace both commands and set state, which commandAction reads to pick the callback. Before any
 * show call, state is 0 and commands are ignored.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Form for displaying game rankings. */
public final class RankingForm extends Form implements CommandListener {
    private Command primaryCommand;
    private Command secondaryCommand;
    /**
     * 3 after showRanking and 5 after showRecommend.
     */
    private int state;
    private RankingListener callback;
    private ChoiceGroup rankList;

    public RankingForm(String title, RankingListener callback) {
        super(title);
        this.callback = callback;
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (state == 3) {
            if (cmd == primaryCommand) {
                // Reports the zero-based index of the chosen entry, while the label adds one, so
                // the entry shown as "1)" is reported as 0. On an empty list, getSelectedIndex
                // gives -1.
                callback.onRankingSelected(rankList.getSelectedIndex());
            } else if (cmd == secondaryCommand) {
                callback.onExit();
            }
        } else if (state == 5) {
            if (cmd == primaryCommand) {
                callback.onAccept();
            } else if (cmd == secondaryCommand) {
                callback.onExit();
            }
        }
    }

    public final void showRanking(RankingEntry[] rankings) {
        deleteAll();
        // The null checks cover the first show call, when no commands exist yet.
        if (primaryCommand != null) {
            removeCommand(primaryCommand);
        }
        if (secondaryCommand != null) {
            removeCommand(secondaryCommand);
        }
        primaryCommand = new Command("确定", Command.OK, 1);
        secondaryCommand = new Command("退出", Command.CANCEL, 1);
        addCommand(primaryCommand);
        addCommand(secondaryCommand);
        rankList = new ChoiceGroup("热门游戏排行榜：", Choice.EXCLUSIVE);
        append(rankList);
        // An empty array leaves the list with no entries.
        for (int i = 0; i < rankings.length; i++) {
            rankList.append((i + 1) + ")" + rankings[i].name, null);
        }
        state = 3;
    }

    public final void showRecommend() {
        deleteAll();
        if (primaryCommand != null) {
            removeCommand(primaryCommand);
        }
        if (secondaryCommand != null) {
            removeCommand(secondaryCommand);
        }
        primaryCommand = new Command("去看看", Command.OK, 1);
        secondaryCommand = new Command("不了", Command.CANCEL, 1);
        addCommand(primaryCommand);
        addCommand(secondaryCommand);
        append("恭喜你，你获得了1款免费的正版游戏，有时间现在就去选选看吧！（需要联网下载）");
        state = 5;
    }
}
