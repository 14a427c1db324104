/*
 * Installs GDAL data by unzipping an OS-specific archive into GDALDATA_DEST and deleting the
 * archive. Before that, it refuses Linux hosts whose glibc, as reported by ldd, is older than
 * 2.27. Any failure, including that refusal, is logged and returns false, so the base install()
 * records nothing.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.impl;

import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;
import com.zoho.onprem.fw.process.OPCommandExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

public class GDalManager extends AbstractAddOnManager {

	private static final Logger LOGGER = Logger.getLogger(GDalManager.class.getName());

	@Override
	public Boolean installAddOn() throws IOException {

		try {
			String destDir = GDALDATA_DEST;
			String srcFile = null;
			if (SystemUtils.IS_OS_WINDOWS) {
				srcFile = GDALDATA_WINDOWS_SRC;
			} else {
				srcFile = GDALDATA_LINUX_SRC;
			}

			// An incompatible host raises an exception that the catch below handles, so the
			// archive is neither extracted nor deleted.
			if (!isGdalCompatibleForGLIBC()) {
				throw new RuntimeException("GDAL Not supported in this instance");
			}

			ZropAddonUtil.unZipFiles(srcFile, destDir);
			FileUtils.forceDelete(new File(srcFile));
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "unable to extract gdal {0}", e.getCause());
			return false;
		}

	}

	@Override
	public String getKey() {
		return "gdal";
	}

	/**
	 * The result defaults to compatible. The check runs only on Linux, and only when
	 * isAddOnDownloaded("gdal") reports false. The flag is an AtomicBoolean so the callback lambda
	 * can change it.
	 */
	public boolean isGdalCompatibleForGLIBC() {
		AtomicBoolean isGDALCompatible = new AtomicBoolean(Boolean.TRUE);

		try {
			if (SystemUtils.IS_OS_LINUX && !APIFactoryProvider.getZRGeneralUtil().isAddOnDownloaded("gdal")) {

				String cmd = "ldd --version";
				OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(cmd, process -> {

					String version = "0";
					process.waitFor();

					BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line = buf.readLine();
					if (line != null) {
						String[] cmdRespSplit = line.split(" ");
						// The version is the last space-separated token of the first output line.
						// For example, "ldd (GNU libc) 2.31" gives 2.31, which is not below 2.27,
						// so the host stays compatible.
						version = cmdRespSplit[cmdRespSplit.length - 1];
						LOGGER.log(Level.INFO, "GDAL: GLIBC Version {0}", version);
					}

					// If there is no output, the version stays "0" and the host counts as
					// incompatible.
					if (Double.parseDouble(version) < 2.27) {
						isGDALCompatible.set(Boolean.FALSE);
					}
				});

			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "GLIBC check failed.");
			LOGGER.log(Level.WARNING, "Error Trace", e);
		}

		return isGDALCompatible.get();
	}

}
