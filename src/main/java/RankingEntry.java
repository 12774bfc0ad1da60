/** A recommended game: its name and the address that opens it. */
public final class RankingEntry {
    public String name;
    public String address;

    public RankingEntry(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
