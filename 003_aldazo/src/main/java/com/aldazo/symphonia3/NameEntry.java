/*
 * Describes one named entry tied to a DelimiterSpec owner: three flags (enabled, visible, hidden)
 * plus a label, short and long names, an alternate label and an alternate description. Owner flag
 * 0x80 splits the behaviour. When it is clear, setLabel and setAltLabel also fill the derived
 * short and long names and the description. When it is set, those come from the owner and the
 * setters leave them alone. The flag is read on each call, not cached.
 */
package com.aldazo.symphonia3;

final class NameEntry
{
   private boolean enabled;
   private boolean visible;
   private String label;
   private String shortName;
   private String longName;
   private String altLabel;
   private String altDescription;
   private DelimiterSpec owner;
   private boolean hidden;

   /**
    * New entries start disabled, visible and not hidden, with every string empty unless the
    * owner's 0x80 flag supplies the names.
    */
   NameEntry(DelimiterSpec owner)
   {
      this.owner = owner;
      enabled = false;
      visible = true;
      altDescription = "";
      longName = "";
      shortName = "";
      altLabel = "";
      label = "";
      hidden = false;

      // owner flag 0x80: the owner supplies its own short and long names
      if ((this.owner.getFlags() & 0x80) != 0)
      {
         shortName = this.owner.getAltInitiator();
         longName = this.owner.getAltTerminator();
      }
   }

   NameEntry(NameEntry nameEntry)
   {
      copyFrom(nameEntry);
   }

   /**
    * Overwrites every field, owner included, so later setLabel calls follow the source entry's
    * owner flag.
    */
   void copyFrom(NameEntry nameEntry)
   {
      enabled = nameEntry.enabled;
      visible = nameEntry.visible;
      label = nameEntry.label;
      shortName = nameEntry.shortName;
      longName = nameEntry.longName;
      altLabel = nameEntry.altLabel;
      altDescription = nameEntry.altDescription;
      owner = nameEntry.owner;
      hidden = nameEntry.hidden;
   }

   final boolean isEnabled()
   {
      return enabled;
   }

   final boolean isVisible()
   {
      return visible;
   }

   final String getLabel()
   {
      return label;
   }

   final String getShortName()
   {
      return shortName;
   }

   final String getLongName()
   {
      return longName;
   }

   final String getAltLabel()
   {
      return altLabel;
   }

   final String getAltDescription()
   {
      return altDescription;
   }

   final DelimiterSpec getOwner()
   {
      return owner;
   }

   final boolean isHidden()
   {
      return hidden;
   }

   final void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   final void setVisible(boolean visible)
   {
      this.visible = visible;
   }

   final void setLabel(String label)
   {
      this.label = label;
      // With 0x80 clear, setLabel("Tab") makes label, shortName and longName all "Tab"; with it
      // set, only label changes.
      if (0 == (owner.getFlags() & 0x80))
      {
         shortName = label;
         longName = label;
      }
   }

   final void setAltLabel(String altLabel)
   {
      this.altLabel = altLabel;
      if (0 == (owner.getFlags() & 0x80))
         altDescription = altLabel;
   }

   /**
    * Writes unconditionally, so call it after setAltLabel or the copy made there will replace it.
    */
   final void setAltDescription(String altDescription)
   {
      this.altDescription = altDescription;
   }

   final void setHidden(boolean hidden)
   {
      this.hidden = hidden;
   }
}
