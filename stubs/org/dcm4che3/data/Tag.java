// Stand-in: an empty class that exists only so that Abus3DApp.checkLibrary() finds it.
// dcm4che is not used by ABUS 3D (PixelMed does all DICOM work); nothing calls this class.
package org.dcm4che3.data;

public class Tag {
}
