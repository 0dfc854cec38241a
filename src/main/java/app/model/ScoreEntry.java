/*
 * Holds a single score value, taken from the constructor's last argument.
 */
package app.model;

public class ScoreEntry {
    public int score;

    public ScoreEntry(int id, int sortOrder, String title, String subject, String teacher, String room, int period, String remark, int classYear, int score) {
        this.score = score;
    }
}
