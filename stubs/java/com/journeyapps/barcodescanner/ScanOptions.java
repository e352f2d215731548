// Stand-in for the barcode scanner's ScanOptions: a the extras, b the formats, c the capture activity.
package com.journeyapps.barcodescanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScanOptions {
    public final Map<String, Object> a = new HashMap<>();
    public List<String> b;
    public Class c;
}
