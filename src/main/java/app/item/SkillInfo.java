/*
 * Plain record of one skill's text and numbers with no behavior; name and detail start with fixed
 * text, startLevel at 1.
 */
package app.item;

public final class SkillInfo {

	public SkillInfo() {
	}

	public String name = "放屁";

	public String summary = "";

	public String detail = "角色被攻击时15%几率攻击力提升30%,防御减少50%,1000致命,持续15秒 ";

	public byte rarity;

	public byte kind;

	public byte startLevel = 1;

	public byte slot;

	public byte trigger;

	public byte chance;

	public byte target;

	public int damage;

	public int heal;

	public int bonusPower;

	public int durationSeconds;
}
