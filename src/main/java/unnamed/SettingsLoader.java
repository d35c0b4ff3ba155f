/*
 * Fills a Settings object one field at a time: setValue stores text, and applyField copies that
 * text into the field chosen by a numeric code, parsing the size as an integer.
 */
package unnamed;

public final class SettingsLoader extends BaseWidget
{
    public Settings setting;
    private String value;

    public SettingsLoader(Context context, Downloader downloader)
    {
        super(context, downloader, null, null);
        setting = null;
        value = null;
    }

    public final void onTextChanged(String s, int what)
    {
    }

    // "what" is the hash code of the field's tag name
    public final void applyField(String field, int what)
    {
        // Blank text is ignored and the field is left unchanged; setting must already be assigned.
        if (Resources.isBlank(value))
        {
            return;
        }
        // Codes not listed are ignored.
        switch (what)
        {
            case 3575610:
                setting.type = value;
                break;
            case 3530753:
                setting.size = Resources.parseInt(value);
                break;
            case -431819192:
                setting.path = value;
                break;
            case -1724546052:
                setting.description = value;
                break;
            case -820075192:
                setting.vendor = value;
                break;
            case -1489574451:
                setting.url = value;
                break;
            case 3373707:
                setting.name = value;
                break;
            default:
                break;
        }
        
    }

    public final void setValue(String value)
    {
        this.value = value;
    }

    public final void reset()
    {
        super.reset();
        // Clears the stored text, so a later applyField finds nothing to apply until setValue runs
        // again.
        value = null;
    }
}
