/*
 * Progress bar that splits its range into equal segments of 100 steps and maps long values of the
 * current segment onto them. It pushes a new Swing value only after the value has grown by a fixed
 * step, and at the end it fills the whole segment.
 */
package updater;

public class TngProgressBar extends javax.swing.JProgressBar
{
  private int  segments;
  private int  segment;
  
  private int    granulation;
  private double resize;
  private int    offset;
  private long   delta;

  private long segmax;
  private long valueActual;
  private long valueSpeed;

  public void setMaximum(int segments, int segment, long n)
  {
    this.segments = segments;
    this.segment  = segment;
    
    this.segmax = n;

    granulation = 100;
    valueActual = 0;
    valueSpeed  = 0;

    if (n < 0)
    {
      resize = 0;
      delta  = 0;
      offset = 0;
      
      setIndeterminate(true);
      super.setMaximum(0);
      super.setValue(0);
    }
    else
    {
      // Example: 3 segments, segment 2, n=1000 gives resize 0.1, delta 10, offset 100 and maximum
      // 300, so a value of 505 is shown as 150.
      resize = (double)granulation/(double)n;
      delta  = (n < granulation) ? 1 : n/granulation;
      offset = (segment < 1) ? 0 : ((segment-1)*granulation);

      setIndeterminate(false);
      super.setMaximum(segments*granulation);
      super.setValue(offset);
    }
  }

  public String getString()
  {
    String t = (progressString == null) ? "" : progressString;
    if (segments > 1) t += " " + segment + "/" + segments;
    if (isIndeterminate()) return t;

    int p = (int) (getPercentComplete()*100);
    return p + "% " + t;
  }

  public void setMaximum(int n)
  {
    setMaximum(1, 1, n);
  }

  public void setMaximum(long n)
  {
    setMaximum(1, 1, n);
  }

  public void addValue(long n)
  {
    setValue(valueActual+n);
  }

  public void setValue(int n)
  {
    setValue((long) n);
  }

  public void setValue(long n)
  {
    // zapozna sa s hodnotou a rozhodne ci sa uskutocni
    valueActual = n;

    // A negative maximum leaves delta at 0, so an indeterminate bar ignores every value.
    if (delta <= 0) return;

    if (n >= segmax)
    {
      super.setValue(offset+granulation);
      return;
    }
    // Values below the last shown value plus delta are dropped, which also drops the first values
    // below delta and any decrease.
    if (n < valueSpeed+delta) return;

    // ak sa bude menit priplusuje offset a zmeni hodnotu
    valueSpeed = n;
    int p = offset + (int) (n*resize);
    super.setValue(p);
  }

}
