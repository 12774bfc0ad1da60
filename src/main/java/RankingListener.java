/** Receives RankingForm's commands. */
public interface RankingListener {
    void onRankingSelected(int index);

    void onAccept();

    void onExit();
}
