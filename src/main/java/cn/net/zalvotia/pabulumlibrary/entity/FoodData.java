package cn.net.zalvotia.pabulumlibrary.entity;

import java.io.Serializable;

/**
 * What a weight frame carries: the weight as the scale shows it and the unit it is shown in.
 */
public class FoodData implements Serializable {
    private final int weight;
    private final byte unit;

    public FoodData(int weight, byte unit) {
        this.weight = weight;
        this.unit = unit;
    }

    public int getWeight() {
        return weight;
    }

    public byte getUnit() {
        return unit;
    }
}
