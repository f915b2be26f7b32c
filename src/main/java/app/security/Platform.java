/*
 * Detects the host operating system once, when the enum is initialized, from the os.name property,
 * and answers static queries about it. Any name that contains neither "win" nor "mac" counts as
 * LINUX.
 */
package app.security;

public enum Platform
{
   WIN, MAC, LINUX;
   
   private static Platform current;
   
   static {
      String os = System.getProperty("os.name", "").toLowerCase();
      
      if (os.contains("win")) {
         current = WIN;    
      } else if (os.contains("mac")) {
         current = MAC;    
      } else {
         current = LINUX;
      }
   }
   
   // Returns a copy of the values array
   public static Platform[] copyValues() {
      return values().clone();
   }
   
   public static Platform fromName(String name) {
      // Matches constant names exactly, so "win" or an unknown name throws
      // IllegalArgumentException.
      return Enum.valueOf(Platform.class, name);
   }
   
   public static Platform current() {
      return current;
   }
   
   public static boolean isWindows() {
      return (current == WIN);
   }
   
   public static boolean isMac() {
      return (current == MAC);
   }
   
   public static boolean isLinux() {
      return (current == LINUX);
   }

   }
