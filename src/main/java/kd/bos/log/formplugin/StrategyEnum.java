/*
 * The index strategy of the log ES index, stored in t_log_index.fstrategy.
 */
package kd.bos.log.formplugin;

public enum StrategyEnum {
    NO_ONE(0), TIME(1), CAPACITY(2), TIMEWITHCAPACITY(3);

    private final int value;

    StrategyEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
