package com.basic;

/**
 * A mission: its enemy goals (enemyIds, enemyCounts, enemyTargets, enemyNames) and item goals
 * (itemIds, itemCounts, itemTargets, itemNames), the texts the quest tab shows, and whether it is
 * finished. The index fields default to -1, and the strings default to empty rather than null.
 */
public final class ConfigData {
    public byte enemyGoalCount;
    public byte itemGoalCount;
    public byte mode;
    public byte npcId;
    public byte missionId;
    public byte armEnemyId = -1;
    public byte endIndex = -1;
    public byte[] enemyCounts;
    public byte[] enemyTargets;
    public byte[] enemyIds;
    public byte[] itemCounts;
    public byte[] itemTargets;
    public byte[] itemIds;
    public String[] enemyNames;
    public String title = "";
    public String giver = "";
    public String description = "";
    public String place = "";
    public String[] itemNames;
    public String goalText = "";
    public String script = "";
    public boolean finished;

    public ConfigData() {
    }
}
