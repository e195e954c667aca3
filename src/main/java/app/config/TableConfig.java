/*
 * An immutable value that holds nine counts for a LAN player's table message.
 */
package app.config;

/**
 * The table numbers a LAN player sends (message 1001): for big, middle and small tables the number
 * ready, the number being served now and the number waiting. 0 means none.
 */
public class TableConfig {
    public final int bigReady;
    public final int middleReady;
    public final int smallReady;
    public final int bigCurrent;
    public final int middleCurrent;
    public final int smallCurrent;
    public final int bigWait;
    public final int middleWait;
    public final int smallWait;

    /**
     * All nine parameters are ints in the order ready, current, wait, each for big, middle and
     * small. The compiler cannot catch arguments passed in the wrong order.
     */
    public TableConfig(int bigReady, int middleReady, int smallReady, int bigCurrent, int middleCurrent,
                       int smallCurrent, int bigWait, int middleWait, int smallWait) {
        this.bigReady = bigReady;
        this.middleReady = middleReady;
        this.smallReady = smallReady;
        this.bigCurrent = bigCurrent;
        this.middleCurrent = middleCurrent;
        this.smallCurrent = smallCurrent;
        this.bigWait = bigWait;
        this.middleWait = middleWait;
        this.smallWait = smallWait;
    }
}
