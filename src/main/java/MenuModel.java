//## class MenuModel
public final class MenuModel {
    private GameStrings strings = new GameStrings();
    private StringTable text = new StringTable("menu", strings.lookup("language"));
    private String[] items = new String[7];
    private int selected;
    private int count;

    public MenuModel () {
        items[0] = this.text.getLine(1);
        items[1] = this.text.getLine(2);
        items[2] = this.text.getLine(3);
        items[3] = this.text.getLine(4);
        items[4] = this.text.getLine(5);
        items[5] = this.text.getLine(6);
        items[6] = this.text.getLine(7);

        selected = 0;
        count = items.length;
    }

    public final int getCount () {
        return count;
    }

    public final String getItem (int i) {
        if (i >= count || i < 0) {
            return text.getLine(8);
        }
        else {
            return items[i];
        }
    }

    public final int getSelected () {
        return selected;
    }

    public final void setSelected (int i) {
        // An index out of range leaves the selection unchanged.
        if (count > i && i >= 0) {
            selected = i;
        }
    }

    public final void next () {
        // Wraps around: next from the last item selects item 0, and previous from item 0 selects
        // the last item.
        if (++selected >= count) {
            selected = 0;
        }
    }

    public final void previous () {
        if (--selected < 0) {
            selected = count-1;
        }
    }
    public final void setItem(int i, String text) {
        items[i] = text;
    }
}
//## end MenuModel
