package tangram.swing;

import design.Design;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

// support class that is supposeed to abstract the UI toolkit specific details of loading and using icons
public class Icons
{
  private static String skinPath;
  /**
   * Design.class stays the resource anchor until setResources replaces it.
   */
  private static Class resourceObject = Design.class;
  private static ImageIcon unknownIcon;
  private static HashMap<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

  public static void setResources(String skin, Class resource)
  {
    // Cached icons came from the old skin and resource class, so they are dropped before
    // switching.
    icons.clear();

    resourceObject = resource;
    skinPath = skin;
    // The fallback icon is loaded only from resources, never from the skin path, and stays null if
    // unknown.png is absent.
    unknownIcon = loadIconResource(resourceObject, "unknown.png");
  }

  // gets a cached or an uncached icon from al possible resource locations
  public static ImageIcon getIcon(String name)
  {
    if (name == null || name.length() == 0) return unknownIcon;

    ImageIcon icon = icons.get(name);
    if (icon != null) return icon;
    
    icon = getIconNoCached(name);
    // The fallback is cached too, so a missing name is not searched on disk again.
    icons.put(name, icon);
    return icon;
  }

  // gets an uncached icon from all possible resource locations
  public static ImageIcon getIconNoCached(String name)
  {
    if (name == null || name.length() == 0) return unknownIcon;

    ImageIcon icon;
    
    // An icon in the skin directory takes precedence over the bundled resource with the same name.
    icon = loadIconByPath(skinPath, name);
    if (icon != null) return icon;

    icon = loadIconResource(resourceObject, name);
    if (icon != null) return icon;

    return unknownIcon;
  }

  // method that returns an icon from a file location
  public static ImageIcon loadIconByPath(String path, String name)
  {
    if (name == null || name.length() == 0) return null;

    String p = name;
    // With no skin path, the name is resolved against the working directory.
    if (!(path == null || path.length() == 0)) p = path + "/" + name;

    File f = new File(p);
    if (!f.exists()) return null;
      
    return new ImageIcon(p);
  }
  
  // method that returns an icon from a resource location determined by a reference object
  public static ImageIcon loadIconResource(Class resource, String name)
  {
    if (resource == null || name == null || name.length() == 0) return null;

    // The relative name resolves inside the class's package. For Design.class it becomes
    // design/images/<name>.
    URL url = resource.getResource("images/" + name);
    if (url == null) return null;

    return new ImageIcon(url);
  }

}
