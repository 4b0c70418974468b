package unnamed;

final class AnimationSet
{
   Palette[] coders;
   int numPrevBits;
   int numPosBits;
   int literalPosMask;

   /**
    * Sets no fields: coders stays null and the counts zero.
    */
   AnimationSet(LzmaDecoder decoder)
   {
   }
}
