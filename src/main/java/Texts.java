public final class Texts {
    /** The in-game option rows; GameMenu draws row 1 from the sound setting. */
    public static final String[] optionLabels = { "继续游戏", "声音 开", "帮助", "返回主菜单" };

    public static final String[] loadingTips = {
        "方向键或2、4、6、8键移动，5键或中间键攻击。",
        "连续命中敌人可以打出连击，连击数显示在血条下方。",
        "打碎路边的箱子，清光所有敌人即可过关。",
        "血量耗尽游戏失败，注意躲开敌人的冲撞。"
    };

    /** How far past its end the about text scrolls before it starts again. */
    public static int scrollMargin = 10;
}
