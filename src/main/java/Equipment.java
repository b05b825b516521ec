/*
 * Builds equipment items from the static GameData tables and saves or loads their per-instance
 * state on data streams. create copies one row of GameData.attributeTable into a fresh 26-slot
 * attributes array and takes three extra values from the row or from GameData.defaults for the
 * item's kind in attributes[0]. write and read must keep the same field order, because the stream
 * carries no tags.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Equipment
{
    private Equipment() {
    }
    
    /**
     * Prints a message and returns null when id is outside the table. attributes[0] selects a row
     * of slotTable, so it must lie in 0..7.
     */
    public static Equipment create(final int id) {
        if (id < 0 || id >= GameData.attributeTable.length) {
            System.out.println("error:Equip->ProduceEquip(int id):id is error!");
            return null;
        }
        final Equipment equipment = new Equipment();
        equipment.itemId = (short)id;
        equipment.name = GameData.names[id];
        equipment.quality = -1;
        equipment.attributes = new int[26];
        for (int column = 0; column < GameData.attributeTable[equipment.itemId].length; ++column) {
            // Column 24 is not copied. It only allocates an empty extraAttributes, which also
            // stops the defaults copy below from running.
            if (column == 24) {
                equipment.extraAttributes = new short[3];
            }
            else {
                equipment.attributes[column] = GameData.attributeTable[id][column];
            }
        }
        // Rows without column 24 take three values from the defaults for their kind, so each
        // defaults row needs at least three entries.
        if (equipment.extraAttributes == null && GameData.defaults[equipment.attributes[0]] != null) {
            equipment.extraAttributes = new short[3];
            System.arraycopy(GameData.defaults[equipment.attributes[0]], 0, equipment.extraAttributes, 0, equipment.extraAttributes.length);
        }
        equipment.attributes[25] = 0;
        // Builds the item description text; the result is not kept.
        int entry = 0;
        String separator = "&";
        String text;
        for (text = "[/c=" + Equipment.colorTable[1] + "]" + equipment.name + " [/c=" + Equipment.colorTable[0] + "]"; entry < Equipment.slotTable[equipment.attributes[0]].length; ++entry) {
            final int attribute = Equipment.slotTable[equipment.attributes[0]][entry];
            // Short.MIN_VALUE marks an attribute as absent, so it adds nothing to the text.
            if (equipment.attributes[attribute] != Short.MIN_VALUE) {
                switch (attribute) {
                    // Cases 17, 14 and 15 print a chance taken from the column four places further
                    // on (21, 18 and 19), with the level taken from the attribute itself.
                    case 17: {
                        text = text + equipment.attributes[21] + "%的概率附加" + equipment.attributes[attribute] + "级晕伤害" + separator;
                        break;
                    }
                    case 14: {
                        text = text + equipment.attributes[18] + "%的概率附加" + equipment.attributes[attribute] + "级冰伤害" + separator;
                        break;
                    }
                    case 15: {
                        text = text + equipment.attributes[19] + "%的概率附加" + equipment.attributes[attribute] + "级毒伤害" + separator;
                        break;
                    }
                    default: {
                        // Attribute 4 gets a separator on both sides. Kind 1 (slots {2, 4})
                        // therefore yields the attribute 2 entry, "&", the attribute 4 entry, then
                        // "&".
                        if (4 == attribute) {
                            text += separator;
                        }
                        text = text + GameData.attributeNames[attribute] + ":" + "[/c=" + Equipment.colorTable[1] + "]" + equipment.attributes[attribute] + " [/c=" + Equipment.colorTable[0] + "]";
                        if (4 == attribute) {
                            text += separator;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        text += GameData.descriptions[equipment.itemId];
        return equipment;
    }
    
    public final short getItemId() {
        return this.itemId;
    }
    
    /**
     * itemId and extraAttributes are not written, so read leaves those fields as they were on the
     * receiving instance.
     */
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        Codec.writeArray(this.attributes, dataOutputStream);
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeShort(this.quality);
        dataOutputStream.writeBoolean(this.bound);
    }
    
    public final void read(final DataInputStream dataInputStream) throws IOException {
        this.attributes = Codec.readIntArray(dataInputStream);
        this.name = dataInputStream.readUTF();
        this.quality = dataInputStream.readShort();
        this.bound = dataInputStream.readBoolean();
    }
    
    private short itemId;
    private String name;
    public short quality;
    private boolean bound;
    private int[] attributes;
    private short[] extraAttributes = null;
    private static int[][] slotTable;
    private static int[] colorTable;
    
    static {
        Equipment.slotTable = new int[][] { { 1, 12, 4 }, { 2, 4 }, { 2, 6, 4 }, { 2, 5, 4 }, { 7, 4 }, { 6, 5, 4 }, { 1, 2, 4 }, { 1, 12, 4 } };
        Equipment.colorTable = new int[] { 16777215, 4193351, 16385816 };
    }
}
