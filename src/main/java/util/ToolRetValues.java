/*
 * Holds one int and one float, so a method can hand both values back through plain getters and
 * setters.
 */
package util;

/**
 * int値とfloat値を返すためのクラス.<br>
 * 
 */
public class ToolRetValues
{
    private int inum;

    private float fnum;

    public int getIntValue()
    {
        return inum;
    }

    public void setIntValue(int inum)
    {
        this.inum = inum;
    }

    public float getFloatValue()
    {
        return fnum;
    }

    public void setFloatValue(float fnum)
    {
        this.fnum = fnum;
    }
}
