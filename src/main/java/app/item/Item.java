/*
 * Models game items and the player's inventory: a storage array bag, a backpack of 140 slots and
 * five equipped slots, all static, plus per-item data read from lookup tables. An item is filled
 * by initById from physic.db, by initGold, by openChest from chest.db, or by rollStat followed by
 * loadFromDb for randomized equipment, and writeTo and readFrom save and load it in one fixed
 * field order. addToSlots and removeOne keep the counters equipCount, propCount, costCount,
 * taskCount and storageCount in step with slot changes. equipItem moves items between the backpack
 * and the equipped slots, and applyAttributes adds or removes their bonuses on a Hero. resetBags
 * must run before backpack or equipped is used, and loadTables and loadAttributePoints must run
 * before loadFromDb or enhance read their tables.
 */
package app.item;

import com.basic.DataTable;
import com.basic.GameStateStore;
import com.basic.GameUtil;
import com.basic.RecordStream;
import com.basic.Sprite;
import com.basic.SpriteCache;
import game.battle.BattleScene;
import game.battle.GameMenu;

import java.io.IOException;

public final class Item extends SpriteActor {

    /**
     * Equipment level, set by rollStat as code / 10 + 1; loadFromDb uses level - 1 as the first
     * index into the 6x6 name, frame and description tables.
     */
    private short level;
    private byte subType;
    private byte quality;
    /**
     * Only set for chests that are neither type 5 nor type 6, and not part of writeTo or readFrom.
     */
    private short extraValue;

    public boolean selected;
    public byte dropType;
    public int value;

    private static int pendingCount;

    /**
     * The static tables from here to createDb start null; the methods that read them load them on
     * first use, and releasePhysicTable drops physicDb so it is read again later.
     */
    private static DataTable physicDb;
    /**
     * Holds 11 entries indexed by attribute type minus one. loadFromDb and enhance divide by them
     * to turn a power amount into attribute points.
     */
    private static int[] attributeCosts;
    private static String[][] proNames;
    private static byte[][] proTypes;
    private static String[][] proDescs;
    private static DataTable propointDb;
    private static DataTable createDb;

    public byte kind;
    public int basePower;
    public short enhanceLevel;
    public short[] lastEnhance;
    /**
     * Pairs of {type, amount}. Types 1 to 11 select the branches of applyAttributes and the
     * attributeCosts index.
     */
    public short[][] attributes;
    /**
     * For consumables this selects the effect: useItem handles 1, 3 and 4, addStackedItems counts
     * 5, and initById turns 2 into a task item. For equipment it is the second table index in
     * loadFromDb.
     */
    public byte position;
    public byte element;
    public int price;
    public short sellPrice;

    public static Sprite sharedSprite;

    private static Sprite goodsSprite =
            SpriteCache.getSprite("/goods.sprite", "/goods.png");

    private static DataTable chestDb = null;
    private static short bagSize = 21;

    /**
     * Storage slots. addToBag and removeEquip use this array and its single counter storageCount.
     */
    public static Item[] bag = new Item[bagSize];
    public static Item[] backpack = null;
    public static byte storageCount;
    /**
     * Per-kind counts of occupied backpack slots, not of units. fullMessage compares each one to
     * 35.
     */
    public static byte equipCount, propCount, costCount, taskCount;
    private static byte defaultTier = 1;
    private static byte secondTier = 2;
    /**
     * Values of kind that select the counter and the stacking rule.
     */
    public static byte typeNone = 0;
    public static byte typeEquip = 1;
    public static byte typeProp = 2;
    public static byte typeConsume = 3;
    public static byte typeTask = 4;
    public static Item[] equipped = null;
    public static byte expMultiple = 1, moneyMultiple = 1, dropMultiple = 1;

    public static int money;               // 当前金币
    public static boolean canSelectRole = false;
    public static boolean hasLoaded = false;

    public short itemId;
    public short chestIndex;
    private byte spriteFrame;
    public byte tier;
    public byte stackFlag;
    public byte chestType;
    public byte rarity;
    public String description;
    public String name;
    public String label;
    public short count;
    public boolean isNew;

    public static int stoneCount = 0;
    public static int maxGold = 999999;
    public static int sessionCount = 0;
    public static int sellCount = 0;

    /**
     * A new item starts as one unit, so initById and addStackedItems rely on count being 1 here.
     */
    public Item() {
        super(null);
        this.label = "";
        this.count = 1;
        this.hitWidth = 16;
        this.hitHeight = 8;
        this.idleFrame = 2;
        this.attackFrame = -3;
        this.state = 4;
    }

    /**
     * 应用/移除装备属性到玩家。
     */
    private static void applyAttributes(Hero player, Item item, boolean add) {
        // The same method adds and removes a bonus; with add false every amount is negated, so
        // equipping and then unequipping restores the stats.
        int sign = add ? 1 : -1;
        for (int i = 0; i < item.attributes.length; i++) {
            if (item.attributes[i][0] == 1) {
                player.offsetX += item.attributes[i][1] * sign;
            } else if (item.attributes[i][0] == 2) {
                player.offsetY += item.attributes[i][1] * sign;
            } else if (item.attributes[i][0] == 3) {
                player.baseAttack += item.attributes[i][1] * sign;
            } else if (item.attributes[i][0] == 4) {
                player.defenseStat += item.attributes[i][1] * sign;
            } else if (item.attributes[i][0] == 5) {
                // Type 5 sets max HP to the base HP plus the amount, while type 10 below adds five
                // HP per point. For example, 3 points give 15.
                player.setMaxHp(player.getBaseHp() + item.attributes[i][1] * sign);
            } else if (item.attributes[i][0] == 6) {
                player.maxRage += item.attributes[i][1] * sign;
            } else if (item.attributes[i][0] == 7) {
                player.attackGrowth += item.attributes[i][1] * sign;
                player.baseAttack += item.attributes[i][1] * sign;
                // Types 7 and 9 also move offsetX by growthRate times the amount, but only at
                // difficulty 0 and difficulty 1 respectively.
                if (BattleScene.difficulty == 0) {
                    player.offsetX += Hero.growthRate * item.attributes[i][1] * sign;
                }
            } else if (item.attributes[i][0] == 8) {
                player.baseDefense += item.attributes[i][1] * sign;
                player.defenseStat += item.attributes[i][1] * sign;
            } else if (item.attributes[i][0] == 9) {
                player.defenseBonus += item.attributes[i][1] * sign;
                player.speedY += item.attributes[i][1] * sign;
                if (BattleScene.difficulty == 1) {
                    player.offsetX += Hero.growthRate * item.attributes[i][1] * sign;
                }
            } else if (item.attributes[i][0] == 10) {
                player.hpLevel += item.attributes[i][1] * sign;
                player.setMaxHp(player.getBaseHp() + item.attributes[i][1] * 5 * sign);
            } else if (item.attributes[i][0] == 11) {
                player.speedY += item.attributes[i][1] * sign;
            }
            // The hero's derived HP and bonus values are recomputed after each attribute, not once
            // after the loop.
            player.recalcHp();
            player.recalcBonus();
        }
    }

    /** 从背包移除一个道具 (bagType: 0=背包 1=仓库) */
    private static void removeOne(Item[] slots, int index, int bagType) {
        // An empty slot is ignored. One unit is taken off, and the slot and its counter change
        // only when the stack reaches zero.
        if (slots[index] != null) {
            slots[index].count--;
            if (slots[index].count <= 0) {
                // Backpack removal updates the counter for the item's kind; storage removal
                // updates storageCount.
                if (bagType == 0) {
                    if (slots[index].kind == typeEquip) equipCount--;
                    else if (slots[index].kind == typeProp) propCount--;
                    else if (slots[index].kind == typeConsume) costCount--;
                    else if (slots[index].kind == typeTask) taskCount--;
                } else {
                    storageCount--;
                }
                slots[index] = null;
            }
        }
    }

    /** 添加物品到仓库（自动堆叠） */
    public static boolean addToBag(Item item) {
        return addToSlots(item, 1);
    }

    /** 添加物品到指定位置（0=背包/1=仓库） */
    private static boolean addToSlots(Item item, int bagType) {
        if (item == null) return false;
        // bagType 0 selects backpack and any other value selects bag, the opposite of the order of
        // the public method names.
        Item[] slots = (bagType == 0) ? backpack : bag;
        // Kinds 3 and 4 stack onto a slot with the same kind and id (itemId) whose count is
        // below 99. Stacking adds one whatever item.count is, and leaves the counters alone.
        if (item.kind == typeConsume || item.kind == typeTask) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null && slots[i].kind == item.kind
                        && slots[i].itemId == item.itemId && slots[i].count < 99) {
                    slots[i].count++;
                    return true;
                }
            }
        }
        // Every other item, or a stackable one with no matching stack, takes the first empty slot
        // and increases the matching counter.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                if (bagType == 0) {
                    if (item.kind == typeEquip) equipCount++;
                    else if (item.kind == typeProp) propCount++;
                    else if (item.kind == typeConsume) costCount++;
                    else if (item.kind == typeTask) taskCount++;
                } else {
                    storageCount++;
                }
                return true;
            }
        }
        // No empty slot: the item is not stored and the counters are unchanged.
        return false;
    }

    /**
     * 装备物品到指定槽位。
     * 如果已有已装备物品，先卸下（放回背包、属性移除）
     */
    public static boolean equipItem(Hero player, int slotIndex, Item newItem, int bagIndex) {
        // Slots 0 to 4 match the five-entry equipped array from resetBags.
        if (slotIndex < 0 || slotIndex > 4) return false;

        // 从背包中移除: first, so that a full backpack has the slot for the old item.
        if (newItem != null) {
            // One unit is taken from the backpack index given by bagIndex; removeOne does not
            // check that this slot holds newItem.
            removeOne(backpack, bagIndex, 0);
        }

        // 卸下已有装备
        if (equipped[slotIndex] != null) {
            // The old item goes back to the backpack and its bonuses are subtracted before the new
            // item's are added, so the stats never hold two items for one slot.
            addToBackpack(equipped[slotIndex]);
            applyAttributes(player, equipped[slotIndex], false);
        }

        // 装上新装备
        equipped[slotIndex] = newItem;

        // Passing null for newItem only unequips the slot.
        if (newItem != null) {
            // 应用属性
            applyAttributes(player, equipped[slotIndex], true);
        }

        // Slot 0 drives the battle sword sprite, including a null sprite when unequipping.
        if (slotIndex == 0) {
            BattleScene.setSwordSprite(newItem);
        }

        // 重算战力
        int power = BattleScene.player.calcPower();
        GameMenu.checkAchievements(1, power);
        return true;
    }

    /** 使用消耗品 */
    public static boolean useItem(Hero player, Item item) {
        // Only kind 3 can be used. The method returns true even when position matches no branch,
        // and it does not lower count.
        if (item.kind != typeConsume) return false;
        if (item.position == 1) {
            player.healHp(item.value);
        } else if (item.position == 3) {
            player.addRage(item.value);
        } else if (item.position == 4) {
            // Position 4 is the gold item from initGold; value is added to money directly, without
            // addMoney.
            if (item.value != 0) {
                money += item.value;
            }
        }
        return true;
    }

    /** 解析物品ID，创建一个Item实例 */
    public static Item create(int id) {
        Item item = new Item();
        item.initById(id);
        return item;
    }

    // ============ 从数据库加载并随机化装备属性 ============

    /**
     * 根据物品代码随机生成属性。
     * code = (等级-1)*10 + 品质
     */
    private short rollStat(int code, int pos, int elem) {
        // Splits the code into quality and level. For example, code 23 gives quality 3 and level
        // 3, and quality is then lowered to 2 as a step index.
        short result = 0;
        int quality = code % 10;
        this.level = (byte)(code / 10 + 1);
        position = (byte) pos;
        kind = typeEquip;
        element = (byte) elem;

        if (propointDb == null) {
            propointDb = GameUtil.loadTable("/gamedb/createPropointdb.db");
        }
        // The row key is level * 10 + position. For example, level 3 and position 2 give key 32.
        String rowKey = String.valueOf(this.level * 10 + position);
        String[] row = GameUtil.getRowStrings(propointDb, rowKey);
        // Columns 5, 6 and 7 hold one entry per element, separated by '|', and elem picks which
        // entry is used.
        String[] weights = GameUtil.split(row[5], '|');

        int baseValue = Integer.parseInt(row[3]);
        int stepValue = Integer.parseInt(row[4]);
        quality--;

        // basePower is base plus quality steps, scaled by the element weight in percent. For
        // example, base 100, step 20, quality index 2 and weight 150 give (40 + 100) * 150 / 100 =
        // 210.
        basePower = (short)((quality * stepValue + baseValue)
                * Integer.parseInt(weights[elem]) / 100);

        String[] valueStrs = GameUtil.split(row[6], '|');
        String[] chanceStrs = GameUtil.split(row[7], '|');
        String[] values = GameUtil.split(valueStrs[elem], ',');
        String[] chances = GameUtil.split(chanceStrs[elem], ',');

        // Roll 0 to 99 against cumulative thresholds; the first threshold above the roll picks the
        // matching value. Thresholds 30,80,100 with roll 45 pick the second value, and the result
        // stays 0 if no threshold exceeds the roll.
        short roll = (short) GameUtil.randomBelow(100);
        for (int i = 0; chances != null && i < chances.length; i++) {
            if (roll < Integer.parseInt(chances[i])) {
                result = (short) Integer.parseInt(values[i]);
                break;
            }
        }
        return result;
    }

    /** 添加物品到背包（0=常规背包） */
    public static boolean addToBackpack(Item item) {
        return addToSlots(item, 0);
    }

    /** 从数据库加载装备名称、图标与说明表 */
    public static void loadTables() {
        // The arrays are allocated once; calling again overwrites entries in place.
        if (proNames == null) {
            proNames = new String[6][6];
            proTypes = new byte[6][6];
            proDescs = new String[6][6];
        }
        DataTable db = GameUtil.loadTable("/gamedb/proName.db");
        int[] ids = (int[])db.getFirstColumn();
        for (int i = 0; i < ids.length; i++) {
            String[] row = GameUtil.getRowStrings(db, "" + ids[i]);
            // Column 1 divided by 10 gives the level index and column 2 minus 1 the position
            // index. For example, 25 and 3 fill cell [2][2] with the name, the sprite frame and
            // the description from columns 3 to 5.
            proNames[Integer.parseInt(row[1])/10][Integer.parseInt(row[2])-1] = row[3];
            proTypes[Integer.parseInt(row[1])/10][Integer.parseInt(row[2])-1] = (byte)Integer.parseInt(row[4]);
            proDescs[Integer.parseInt(row[1])/10][Integer.parseInt(row[2])-1] = row[5];
        }
    }

    /** 移除一个指定种类+代码的物品 */
    public static void removeItem(int searchKind, int searchCode) {
        // Only one unit is taken, from the first matching stack in slot order.
        for (int i = 0; i < backpack.length; i++) {
            if (backpack[i] != null && backpack[i].kind == searchKind
                    && backpack[i].itemId == searchCode) {
                removeOne(backpack, i, 0);
                return;
            }
        }
    }

    /** 查询物品基础属性表 */
    public static String[] getPhysicRecord(int id) {
        if (physicDb == null) {
            physicDb = GameUtil.loadTable("/gamedb/physic.db");
        }
        return GameUtil.getRowStrings(physicDb, "" + id);
    }

    /** 释放物品基础属性表 */
    public static void releasePhysicTable() {
        physicDb = null;
    }

    /** 统计指定种类+代码物品的总数量 */
    public static int countItems(int searchKind, int searchCode) {
        int total = 0;
        // Sums units across every matching stack, not the number of slots.
        for (int i = 0; i < backpack.length; i++) {
            if (backpack[i] != null && backpack[i].kind == searchKind
                    && backpack[i].itemId == searchCode) {
                total += backpack[i].count;
            }
        }
        return total;
    }

    /** 加载属性点数据库 */
    public static void loadAttributePoints() {
        if (attributeCosts == null) {
            // Column 0 must be 1 to 11 to land inside this array.
            attributeCosts = new int[11];
        }
        DataTable db = GameUtil.loadTable("/gamedb/attributePoint.db");
        short[] keys = (short[]) db.getFirstColumn();
        for (int i = 0; i < keys.length; i++) {
            String[] row = GameUtil.getRowStrings(db, "" + keys[i]);
            attributeCosts[Integer.parseInt(row[0]) - 1] = Integer.parseInt(row[1]);
        }
    }

    /**
     * 增减背包中 position=5 的堆叠消耗品数量（每堆上限999），
     * 不足时在空槽中新建物品25的堆叠
     */
    public static void addStackedItems(int amount) {
        int slot = 0;
        // stoneCount tracks the requested change even when part of it cannot be placed.
        stoneCount += amount;
        for (int i = 0; i < backpack.length; i++) {
            if (backpack[i] != null && backpack[i].kind == typeConsume && backpack[i].position == 5
                    && (amount > 0 && backpack[i].count < 999 || amount < 0 && backpack[i].count <= 999)) {
                backpack[i].count += amount;
                // Overflow carries to the next stack. For example, count 990 plus 20 gives 1010,
                // so this stack becomes 999 and 11 carries on.
                if (amount > 0 && backpack[i].count > 999) {
                    amount = backpack[i].count - 999;
                    backpack[i].count = 999;
                } else {
                    // The amount is used up when it was positive or the stack stayed non-negative.
                    if (amount >= 0 || backpack[i].count >= 0) {
                        amount = 0;
                        break;
                    }
                    // A stack driven below zero is removed and its negative remainder goes on to
                    // the next stack. For example, count 5 with amount -8 leaves -3 to take from
                    // later stacks, and a negative remainder left after the loop is not applied
                    // anywhere.
                    amount = backpack[i].count;
                    backpack[i] = null;
                    costCount--;
                }
            }
        }
        if (amount > 0) {
            // Any positive remainder opens new stacks of physic id 25 in the first empty slots.
            for (; slot < backpack.length; slot++) {
                if (backpack[slot] == null) {
                    Item item = new Item();
                    item.initById(25);
                    costCount++;
                    backpack[slot] = item;
                    Item stack = backpack[slot];
                    short stackCount = stack.count;
                    // The new item already holds one unit, so one is taken from amount before the
                    // rest is added. For example, amount 5 gives count 1 + 4 = 5, and amount 1200
                    // gives 999 here with 201 carried to the next empty slot.
                    amount--;
                    stack.count = (short) (amount + stackCount);
                    if (backpack[slot].count <= 999) {
                        return;
                    }
                    amount = backpack[slot].count - 999;
                    backpack[slot].count = 999;
                }
            }
        }
    }

    /** 增加金币，数量为0时返回 false */
    public static boolean addMoney(int amount) {
        if (amount == 0) return false;
        money += amount;
        return true;
    }

    /** 初始化金币道具 */
    public final void initGold(int amount) {
        // Kind 3 with position 4 makes useItem add value to money.
        kind = typeConsume;
        position = 4;
        value = amount;
        name = "金钱 " + value;
        if (sprite == null) {
            sprite = SpriteCache.cloneSprite(goodsSprite);
        }
        playAnim(26);
    }

    /** 按 ID 初始化物品（从 physic.db） */
    public final void initById(int id) {
        // Kind 3 is the default; position 2 from the table turns the item into kind 4.
        kind = typeConsume;
        String[] row = getPhysicRecord(id);
        // The id is kept in itemId, which stacking and counting compare. The byte cast wraps ids
        // above 127.
        itemId = (byte) id;
        name = row[1];
        position = (byte) Integer.parseInt(row[2]);
        if (position == 2) kind = typeTask;
        value = Integer.parseInt(row[3]);
        price = Integer.parseInt(row[4]);
        // Selling returns half the price, rounded down: 75 gives 37.
        sellPrice = (short)(price / 2);
        spriteFrame = (byte) Integer.parseInt(row[5]);
        description = row[6];
        byte frame = spriteFrame;
        if (sprite == null) {
            sprite = SpriteCache.cloneSprite(goodsSprite);
        }
        playAnim(frame);
    }

    public final int getStoneCost() {
        // Example: basePower 5000 gives 54 here and 500 from getMoneyCost. The mask keeps the low 16
        // bits.
        return basePower * 108 / 10000 & 0xFFFF;
    }

    public final int getMoneyCost() {
        // Ten percent of basePower, rounded down.
        return basePower * 10 / 100 & 0xFFFF;
    }

    /** 打开宝箱，根据类型生成随机奖励 */
    public final void openChest(int chestId) {
        if (chestDb == null) {
            chestDb = GameUtil.loadTable("/gamedb/chest.db");
        }
        // Columns read: 1 type, 2 tier range, 3 subtype, 4 quality or reward weights, 5 extra
        // value or reward ids, 6 sell price, 7 rarity, 8 description, 9 frame, 10 name.
        String[] row = GameUtil.getRowStrings(chestDb, "" + chestId);
        chestType = (byte) Integer.parseInt(row[1]);
        sellPrice = (short) Integer.parseInt(row[6]);
        // price is a hundred times the table's sell price: 3 gives 300.
        price = sellPrice * 100;
        description = row[8];
        kind = typeProp;
        name = row[10];
        sprite = SpriteCache.cloneSprite(goodsSprite);
        spriteFrame = (byte) Integer.parseInt(row[9]);

        if (chestType != 6) {
            // 非类型6：随机生成等级、子类型与品质
            itemId = (short) chestId;
            String[] rangeStr = GameUtil.split(row[2], ',');
            int tierMin = Integer.parseInt(rangeStr[0]);
            int tierMax = Integer.parseInt(rangeStr[1]);
            tier = (byte) GameUtil.randomRange(tierMin, tierMax);
            subType = (byte) Integer.parseInt(row[3]);

            byte[] alternates = null;
            // Subtypes 7 to 10 stand for a random pick from the listed group. For example, 8
            // becomes 3 or 4, with the index taken from randomBelow of the group size.
            if (subType == 7) alternates = new byte[] {1, 2};
            else if (subType == 8) alternates = new byte[] {3, 4};
            else if (subType == 9) alternates = new byte[] {5, 6};
            else if (subType == 10) alternates = new byte[] {1, 2, 3, 4, 5, 6};
            if (alternates != null) {
                subType = alternates[GameUtil.randomBelow(alternates.length)];
            }

            // randomBelow(1000) / 10 gives a roll of 0 to 99 against cumulative thresholds. For
            // example, 60|90|100 with roll 75 gives quality 1; if no threshold exceeds the roll,
            // quality keeps its previous value.
            int roll = GameUtil.randomBelow(1000) / 10;
            String[] weights = GameUtil.split(row[4], '|');
            for (int i = 0; i < weights.length; i++) {
                if (roll < Integer.parseInt(weights[i])) {
                    quality = (byte) i;
                    break;
                }
            }

            // Type 5 becomes equipment. rollStat receives tier as its code, subType as position
            // and quality as element, and its result is loadFromDb's row key.
            if (chestType == 5) {
                isNew = true;
                loadFromDb(rollStat(tier, subType, quality));
            } else {
                extraValue = (short) Integer.parseInt(row[5]);
                rarity = (byte) Integer.parseInt(row[7]);
                playAnim(spriteFrame);
            }
        } else {
            // 类型6：按权重随机选择奖励物品ID
            String[] weights = GameUtil.split(row[4], '|');
            int roll = GameUtil.randomBelow(1000) / 10;
            int idx = 0;
            for (int i = 0; i < weights.length; i++) {
                if (roll < Integer.parseInt(weights[i])) {
                    idx = i;
                    break;
                }
            }
            String[] reward = GameUtil.split(row[5], '|');
            playAnim(spriteFrame);
            // chestIndex remembers the chest and itemId holds the reward id; the reward's own
            // fields are not loaded here.
            chestIndex = (short) chestId;
            itemId = (short) Integer.parseInt(reward[idx]);
        }
    }

    /** 随机一个系数（5~20）乘以基础属性的千分比 */
    public final int randomBonus() {
        // For example, coefficient 10 with basePower 2000 gives 20.
        return GameUtil.randomRange(5, 20) * basePower / 1000;
    }

    /** 计算强化成功率 */
    public final int getSuccessRate() {
        // Levels 0 to 4 give 100 down to 60, levels 5 to 9 give 55 down to 35, and levels 10 to 14
        // give 25 down to 5. For example, level 7 gives 45.
        return enhanceLevel < 5 ? 100 - enhanceLevel * 10
                : (enhanceLevel < 10 ? 55 - (enhanceLevel - 5) * 5
                        : 25 - (enhanceLevel - 10) * 5);
    }

    /**
     * 强化操作，成功时提升某个属性
     * @return true=强化成功
     */
    public final boolean enhance() {
        if (enhanceLevel >= 15) return false;
        // (1000 - r) / 10 with r from 0 to 999 gives 0 to 100; the attempt succeeds when the roll
        // is at most the rate, so rate 45 accepts rolls 0 to 45.
        int roll = (1000 - GameUtil.randomBelow(1000)) / 10;
        if (roll > getSuccessRate()) return false;

        enhanceLevel++;
        // Eight percent of the current basePower: 5000 gives 400.
        int gain = basePower * 8 / 100;
        int targetAttr = 0;
        // Odd levels raise attribute 0. Even levels pick an index from 0 to length - 1, because
        // the roll below length * 1000 is divided by 1000.
        if (enhanceLevel % 2 == 0) {
            targetAttr = GameUtil.randomBelow(attributes.length * 1000) / 1000;
        }
        // Points are the gain divided by the type's cost: 400 / 20 gives 20. This needs
        // loadAttributePoints to have run and attributes to be non-null.
        int upgrade = gain / attributeCosts[attributes[targetAttr][0] - 1];

        // lastEnhance records the type, the amount before this increase and the attribute index.
        if (lastEnhance == null) {
            lastEnhance = new short[3];
        }
        lastEnhance[0] = attributes[targetAttr][0];
        lastEnhance[1] = attributes[targetAttr][1];
        lastEnhance[2] = (short) targetAttr;

        attributes[targetAttr][1] += upgrade;
        // A higher basePower raises later gains and the stone and money costs.
        basePower += gain;

        GameMenu.checkAchievements(5, enhanceLevel);
        return true;
    }

    /** 移除仓库中的一个物品 */
    public static void removeEquip(int index) {
        removeOne(bag, index, 1);
    }

    /** 移除背包中的一个物品 */
    public static void removeBackpack(int index) {
        removeOne(backpack, index, 0);
    }

    /**
     * 查找背包中第一件装备，返回其 position
     * @return position 或 -1
     */
    public static int findFirstKind() {
        // Returns the position of the first equipment found in slot order, not its slot index.
        for (int i = 0; i < backpack.length; i++) {
            if (backpack[i] != null && backpack[i].kind == typeEquip) {
                return backpack[i].position;
            }
        }
        return -1;
    }

    /** 返回背包/仓库满的提示文字，未满返回 null */
    public static String fullMessage(int checkType) {
        // Checks 1 to 4 compare the per-kind slot counters to 35, and check 5 compares storage to
        // bagSize; any other value returns null.
        if (checkType == 1) {
            if (equipCount >= 35) return "装备背包已满";
        } else if (checkType == 2) {
            if (propCount >= 35) return "道具背包已满";
        } else if (checkType == 3) {
            if (costCount >= 35) return "消耗背包已满";
        } else if (checkType == 4) {
            if (taskCount >= 35) return "任务背包已满";
        } else if (checkType == 5) {
            if (storageCount >= bagSize) return "仓库已满";
        }
        return null;
    }

    /** 按代码从 createProdb.db 生成装备名称与属性 */
    private void loadFromDb(int code) {
        if (createDb == null) {
            createDb = GameUtil.loadTable("/gamedb/createProdb.db");
        }
        String rowKey = String.valueOf(code);
        String[] row = GameUtil.getRowStrings(createDb, rowKey);

        // Unless save label 1 equals 4, positions 1 and 2 are replaced by the battle difficulty:
        // difficulty 0 gives 1, difficulty 1 gives 2, and other difficulties leave them unchanged.
        if (GameStateStore.getSaveLabel(1) != 4) {
            if (position == 1 || position == 2) {
                if (BattleScene.difficulty == 0) {
                    position = 1;
                } else if (BattleScene.difficulty == 1) {
                    position = 2;
                }
            }
        }

        // level and position must each be 1 to 6, because the name tables are 6x6 and loadTables
        // must already have filled them.
        name = row[1] + proNames[level - 1][position - 1];
        short attrCount = Short.parseShort(row[2]);
        attributes = new short[attrCount][2];

        for (int i = 0; i < attrCount; i++) {
            // Attribute i reads its type choices from column 3 + 2i and its percent choices from
            // column 4 + 2i; for i = 1 these are columns 5 and 6.
            String[] types = GameUtil.split(row[3 + i * 2], ',');
            String[] values = GameUtil.split(row[4 + i * 2], ',');
            // One uniform roll picks the same index in both lists. For example, 3 choices give a
            // roll of 0 to 299, so roll / 100 is 0 to 2.
            int roll = GameUtil.randomBelow(types.length * 100);
            attributes[i][0] = Short.parseShort(types[roll / 100]);
            // The amount is percent * basePower / 100 / cost. For example, 50, 400 and 10 give 20,
            // and a result of 0 or less is raised to 1.
            attributes[i][1] = (short)(Short.parseShort(values[roll / 100])
                    * basePower / 100 / attributeCosts[attributes[i][0] - 1]);
            if (attributes[i][1] <= 0) {
                attributes[i][1] = 1;
            }
        }

        price = basePower;
        // Sell price is a tenth of price, at least 1: basePower 5 gives 1.
        sellPrice = (short) Math.max(1, price / 10);
        spriteFrame = proTypes[level - 1][position - 1];
        label = proDescs[level - 1][position - 1];
        byte frame = spriteFrame;
        if (sprite == null) {
            sprite = SpriteCache.cloneSprite(goodsSprite);
        }
        playAnim(frame);
    }

    /** 返回背包中 value 各不相同的消耗品（position=0）索引数组 */
    public static int[] uniqueIndices() {
        int[] result = new int[0];
        for (int i = 0; i < backpack.length; i++) {
            if (backpack[i] == null || backpack[i].kind != typeConsume
                    || backpack[i].position != 0) continue;
            // The flag is cleared when an already kept index has the same value, and the index is
            // appended only while it is still set. Only the first slot for each value is kept, in
            // slot order.
            boolean isDuplicate = true;
            for (int j = 0; j < result.length; j++) {
                if (backpack[i].value == backpack[result[j]].value) {
                    isDuplicate = false;
                    break;
                }
            }
            if (isDuplicate) {
                // The array grows by one through a copy for each kept index.
                int[] temp = new int[result.length + 1];
                System.arraycopy(result, 0, temp, 0, result.length);
                temp[result.length] = i;
                result = temp;
            }
        }
        return result;
    }

    /** 初始化仓库/背包/装备栏槽位 */
    public static void resetBags() {
        // Storage and its counter survive a reset once allocated; the backpack, the equipped
        // slots, the counters and money are always recreated.
        if (bag == null) {
            bag = new Item[bagSize];
            storageCount = 0;
        }
        // 140 slots equal the four per-kind limits of 35 in fullMessage.
        backpack = new Item[140];
        equipCount = 0;
        propCount = 0;
        costCount = 0;
        taskCount = 0;
        equipped = new Item[5];
        money = 0;
        stoneCount = 0;
        pendingCount = 0;
        sessionCount = 0;
        sellCount = 0;
    }

    /** 背包满员判断 */
    public static boolean isBackpackFull() {
        // Counts real empty slots and ignores the per-kind counters.
        for (int i = 0; i < backpack.length; i++) {
            if (backpack[i] == null) return false;
        }
        return true;
    }

    /** 背包空槽数量 */
    public static int countEmptySlots() {
        int count = 0;
        for (int i = 0; i < backpack.length; i++) {
            if (backpack[i] == null) count++;
        }
        return count;
    }

    /**
     * 获取物品显示颜色（根据 element）。
     */
    private int getColor() {
        // Element 0 and any value outside 1 to 4 give 0, which playAnimAt treats as no background.
        if (element == 0) return 0;
        else if (element == 1) return 54031;
        else if (element == 2) return 26835;
        else if (element == 3) return 12189951;
        else if (element == 4) return 16727808;
        return 0;
    }

    /** 绘制 Item 图标（装备带颜色背景） */
    @Override
    public final void playAnimAt(int x, int y, int flags) {
        // Only equipment with a sprite and a non-zero colour gets a 16x16 background, queued
        // before the icon.
        if (kind == typeEquip && sprite != null) {
            int color = getColor();
            if (color != 0) {
                SpriteCache.addPrimitive(x, y, 16, 16, false, 0, color, flags);
            }
        }
        super.playAnimAt(x, y, flags);
    }

    /** 绘制带颜色 + "+N" 后缀的物品名 */
    public final void drawLabel(int x, int y, int flags, int param) {
        int color = getColor();
        // For example, enhanceLevel 3 shows the name followed by "+3".
        if (enhanceLevel > 0) {
            SpriteCache.addText(name + "+" + enhanceLevel, x, y, flags, color, param);
        } else {
            SpriteCache.addText(name, x, y, flags, color, param);
        }
    }

    // ============ 存档序列化 ============

    /** 将物品数据写入 RecordStream */
    public final void writeTo(RecordStream stream) {
        // The order here must match readFrom exactly. count, chestIndex, extraValue and
        // lastEnhance are not written, so after readFrom they keep the values a new Item has.
        try {
            stream.writeByteValue(kind);
            stream.writeInt(basePower);
            stream.writeShort(enhanceLevel);
            stream.writeShort(level);
            stream.writeByteValue(position);
            stream.writeByteValue(element);
            stream.writeInt(price);
            stream.writeShort(sellPrice);
            stream.writeUTF(name);
            stream.writeBoolean(isNew);
            stream.writeByteValue(tier);
            stream.writeByteValue(subType);
            stream.writeByteValue(quality);
            stream.writeByteValue(rarity);
            stream.writeByteValue(chestType);
            stream.writeUTF(description);
            stream.writeInt(value);
            stream.writeShort(itemId);
            stream.writeUTF(label);
            // A null attribute list is written as length 0, and readFrom then leaves attributes
            // unchanged.
            if (attributes == null) {
                stream.writeByteValue(0);
            } else {
                byte attriLen = (byte) attributes.length;
                stream.writeByteValue(attriLen);
                for (int i = 0; i < attriLen; i++) {
                    stream.writeShort(attributes[i][0]);
                    stream.writeShort(attributes[i][1]);
                }
            }
            stream.writeByteValue(spriteFrame);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 按 tier/subType/quality 随机生成装备属性 */
    public final void initRandom() {
        // tier, subType and quality must already be set, as openChest sets them, because they
        // become rollStat's code, position and element.
        isNew = true;
        this.loadFromDb(rollStat(tier, subType, quality));
    }

    /** 从 RecordStream 读取物品数据 */
    public final void readFrom(RecordStream stream) {
        try {
            kind = stream.readByte();
            basePower = stream.readInt();
            enhanceLevel = stream.readShort();
            level = stream.readShort();
            position = stream.readByte();
            element = stream.readByte();
            price = stream.readInt();
            sellPrice = stream.readShort();
            name = stream.readUTF();
            isNew = stream.readBoolean();
            tier = stream.readByte();
            subType = stream.readByte();
            quality = stream.readByte();
            rarity = stream.readByte();
            chestType = stream.readByte();
            description = stream.readUTF();
            value = stream.readInt();
            itemId = stream.readShort();
            label = stream.readUTF();
            byte attriLen = stream.readByte();
            // attributes is only replaced when the saved length is non-zero.
            if (attriLen != 0) {
                attributes = new short[attriLen][2];
                for (int i = 0; i < attriLen; i++) {
                    attributes[i][0] = stream.readShort();
                    attributes[i][1] = stream.readShort();
                }
            }
            spriteFrame = stream.readByte();
            if (sprite == null) {
                sprite = SpriteCache.cloneSprite(goodsSprite);
            }
            // The saved frame is applied with setSequence, not playAnim as in the init methods.
            sprite.setSequence(spriteFrame);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
