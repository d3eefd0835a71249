/*
 * Stores character ranges read from a stream, split by each range's enabled flag into an allowed
 * list and an excluded list, and checks strings against them. A character passes only if no
 * excluded range covers it and at least one allowed range does, with inclusive bounds. The
 * configured error level can switch the check off before any character is examined.
 */
package com.aldazo.symphonia3;

final class CharacterRangeSet
{
   private java.util.ArrayList allowedRanges = new java.util.ArrayList();
   private java.util.ArrayList excludedRanges = new java.util.ArrayList();

   final void read(Stream readStream,int reqVersion) throws java.io.IOException
   {
      int count = readStream.readInt();

      for(int i=0;i<count;i++)
      {
         RangeSetting rangeSetting = new RangeSetting();
         rangeSetting.readFrom(readStream,reqVersion);
         if(rangeSetting.isEnabled())
            allowedRanges.add(rangeSetting);
         else
            excludedRanges.add(rangeSetting);
      }
   }

   final int getRangeCount()
   {
      return allowedRanges.size() + excludedRanges.size();
   }

   /**
    * Indexes run across the allowed ranges first, then the excluded ones, so with 3 allowed and 2
    * excluded, index 4 maps to excluded entry 1.
    */
   final RangeSetting getRange(int index)
   {
      if(index < allowedRanges.size())
         return (RangeSetting)allowedRanges.get(index);
      else
         return (RangeSetting)excludedRanges.get(index - allowedRanges.size());
   }

   /**
    * Returns true for a null value, for error level 1, or for level 2 when showDueToFieldLevel is
    * false. Otherwise it stops at the first failing character, adds one error carrying that level
    * and returns false.
    */
   final boolean validate(AbstractMessageElement object,String validatedValue,String path,String type_path,int level,BitWriter repositorySettings,ValidationErrorCollection errors,boolean showDueToFieldLevel)
   {
      if((validatedValue == null))
         return true;

      int level_for_result = repositorySettings.getErrorCode(ErrorCodes.CharacterNotInAllowedRange);
      if(level_for_result == 1)
         return true;
      else if(level_for_result == 2 && !showDueToFieldLevel)
         return true;

      int len = validatedValue.length();
      for(int index=0;index<len;index++)
      {
         char c = validatedValue.charAt(index);

         int excludedEnd = excludedRanges.size();
         int rangeNum;
         // The loop index ends equal to the list size only when no range matched, and the test
         // after the loop relies on that.
         for(rangeNum=0;rangeNum<excludedEnd;rangeNum++)
         {
            RangeSetting testRange = (RangeSetting)excludedRanges.get(rangeNum);
            if(c < testRange.getMinValue())
               continue;
            if(c > testRange.getMaxValue())
               continue;
            break;
         }

         if(rangeNum != excludedEnd) /* Excluded section */
         {
            String msg = new StringBuffer().append("Character '").append(c).append("' not in allowable range").toString();
            errors.add(new ValidationError(path,msg,ErrorCodes.CharacterNotInAllowedRange,level,type_path,level_for_result));
            return false;
         }
         else /* Not excluded */
         {
            int includedEnd = allowedRanges.size();
            for(rangeNum=0;rangeNum<includedEnd;rangeNum++)
            {
               RangeSetting testRange = (RangeSetting)allowedRanges.get(rangeNum);
               if(c < testRange.getMinValue())
                  continue;
               if(c > testRange.getMaxValue())
                  continue;
               break;
            }

            // With no allowed ranges, any non-empty value that reaches this point fails here.
            if(rangeNum == includedEnd) /* Not included */
            {
               String msg = new StringBuffer().append("Character '").append(c).append("' not in allowable range").toString();
               errors.add(new ValidationError(path,msg,ErrorCodes.CharacterNotInAllowedRange,level,type_path,level_for_result));
               return false;
            }
         }
      }
      return true;
   }
}
