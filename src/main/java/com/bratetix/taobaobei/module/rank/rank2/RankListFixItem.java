/*
 * One ranking row, holding either the three podium entries together or a single normalItem.
 */
package com.bratetix.taobaobei.module.rank.rank2;

import com.bratetix.taobaobei.pojo.rank.rank2.RankItem;

import java.io.Serializable;

public class RankListFixItem implements Serializable{
    public RankItem top1Item;
    public RankItem top2Item;
    public RankItem top3Item;
    public RankItem normalItem;
}
