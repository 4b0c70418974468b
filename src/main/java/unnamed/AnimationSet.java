package unnamed;

final class AnimationSet
{
   Palette[] palettes;
   int frameCount;
   int width;
   int height;

   /**
    * Sets no fields: palettes stays null and the counts zero.
    */
   AnimationSet(LzmaDecoder decoder)
   {
   }
}
