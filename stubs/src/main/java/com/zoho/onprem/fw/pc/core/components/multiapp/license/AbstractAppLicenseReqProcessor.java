// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.license;

import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseReqProcessor;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public abstract class AbstractAppLicenseReqProcessor extends AbstractLicenseReqProcessor {
}
