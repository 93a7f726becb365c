// Stand-in for the image service client (image service not available here): the kinds of image store.
package at.letto.image.dto;

public class ImageServiceDto {
    public enum SERVICEMODE { IMAGE, PHOTO, PLUGIN }
}
