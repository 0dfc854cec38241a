/*
 * Holds an assessment's name, score and rank, with a record id that can be given up front or set
 * later.
 */
package app.model;

public class Assessment {
    public int recordId;
    public String name;
    public int score;
    public int rank;

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Assessment(int recordId, String name, int score, int rank) {
        this.recordId = recordId;
        this.name = name;
        this.score = score;
        this.rank = rank;

    }
    /**
     * recordId stays 0 here; setRecordId can assign it once the id is known.
     */
    public Assessment(String name, int score, int rank) {
        this.name = name;
        this.score = score;
        this.rank = rank;
    }
}
