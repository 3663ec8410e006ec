package com.bratetix.taobaobei.pojo.rank.rank2;

/**
 * One row of the day or week ranking.
 */
public class RankItem {
    public String nickname;
    public String avatar;
    public String count;
}
