/*
 * Scales a size by the source dimension: over 1080 it is kept, 721 to 1080 loses a third, and 720
 * or less halves it, so size 300 gives 300, 200 or 150.
 */
package dorvivel.com.dorvivel;

class CustomResolution {

    int getNewWidth (int width, int size)   {
        int newWidth = size;
        if (width<=1080 && width>720)    {
            newWidth = newWidth-(newWidth/3);
        } else if (width<=720)  {
            newWidth = newWidth/2;
        }
        return newWidth;
    }

    int getNewHeight (int height, int size)   {
        int newHeight = size;
        if (height<=1080 && height>720)  {
            newHeight = newHeight-(newHeight/3);
        } else if (height<=720) {
            newHeight = newHeight/2;
        }
        return newHeight;
    }

}
