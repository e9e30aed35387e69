/*
 * Writes a Project as an OpenRaster zip containing an uncompressed mimetype entry, stack.xml
 * describing the layers, a merged PNG, a thumbnail and one PNG per layer under data/. buildStack's
 * src attributes and compose's entry names both come from getResouceName, so the XML refers to
 * exactly the layer files written. compose returns true only when no I/O error occurs and every
 * layer PNG compresses. Failures while writing the merged image or the thumbnail are printed and
 * do not change the result.
 */
package util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.gr.java_conf.syou.raviolipaint2.Project;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OpenRasterComposer {
	public static boolean compose(final Project prj, final String path, final boolean overwrite) {
		if (prj == null || path == null || path.isEmpty()) {
			return false;
		}
		final File file = new File(path);
		// An existing file is replaced only when overwrite is true; FileOutputStream then
		// truncates it.
		if (file.exists() && !overwrite) {
			return false;
		}
		FileOutputStream fos = null;
		ZipOutputStream zos = null;

		try {
			fos = new FileOutputStream(file);
			zos = new ZipOutputStream(fos);

			boolean succeeded = true;
			// mimetype, stored uncompressed as the format asks, so readers can recognise the file
			final byte[] mimetype = buildMimetype();
			final ZipEntry mimetypeEntry = new ZipEntry("mimetype");
			// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
			// throws ZipException.
			final CRC32 crc = new CRC32();
			crc.update(mimetype);
			mimetypeEntry.setMethod(ZipEntry.STORED);
			mimetypeEntry.setSize(mimetype.length);
			mimetypeEntry.setCrc(crc.getValue());
			zos.putNextEntry(mimetypeEntry);
			zos.write(mimetype);
			zos.closeEntry();
			// stack
			zos.putNextEntry(new ZipEntry("stack.xml"));
			// The XML lists layers from the highest index down, the same order in which the layer
			// PNGs are written below.
			byte[] b = buildStack(prj);
			zos.write(b, 0, b.length);
			zos.closeEntry();
			// mergedimage and thumbnail
			try {
				Bitmap m = prj.getMergedLayers();
				zos.putNextEntry(new ZipEntry("mergedimage.png"));
				m.compress(Bitmap.CompressFormat.PNG, 100, zos);
				zos.closeEntry();

				// The scale is rounded up, so the thumbnail fits in 256x256. For example, 1000x600
				// gives scale 4 and a 250x150 thumbnail, and 500x500 gives scale 2 and 250x250.
				final int scale = Math.max(Math.max((m.getWidth() + 255) / 256, (m.getHeight() + 255) / 256), 1);
				final int thumbWidth = m.getWidth() / scale;
				final int thumbHeight = m.getHeight() / scale;
				Bitmap thumb = Bitmap.createScaledBitmap(m, thumbWidth, thumbHeight, true);
				if (m != null) {
					m.recycle();
				}
				zos.putNextEntry(new ZipEntry("Thumbnails/thumbnail.png"));
				thumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
				zos.closeEntry();
				if (thumb != null) {
					thumb.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// layer data
			for (int i = prj.getLayerCount() - 1; i >= 0; i--) {
				// Layer i is stored as "data/" plus i padded to three digits, so layer 7 becomes
				// data/007.png, matching the src attribute buildStack gives it.
				zos.putNextEntry(new ZipEntry(getResouceName(i)));
				// Results are combined with &=, so one failed layer makes the result false while
				// the remaining layers are still written.
				succeeded &= prj.getLayer(i).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, zos);
				zos.closeEntry();
			}
			// Closing the zip writes its central directory. The finally block then closes zos and
			// fos again.
			zos.close();
			return succeeded;
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			// After an error the zip is closed here, which releases its compressor.
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public static byte[] buildMimetype() {
		try {
			// The mimetype entry holds the UTF-8 bytes of "image/openraster" with no trailing
			// newline.
			return "image/openraster".getBytes("UTF-8");
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] buildStack(final Project prj) {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			final Document doc = builder.newDocument();
			final Element root = doc.createElement("image");
			// The image size comes directly from the project's height and width fields.
			root.setAttribute("h", String.valueOf(prj.height));
			root.setAttribute("w", String.valueOf(prj.width));
			final Element stack = doc.createElement("stack");
			for (int i=prj.getLayerCount()-1; i>=0; i--) {
				final Project.Resouce r = prj.getLayer(i);
				final Element layer = doc.createElement("layer");
				layer.setAttribute("composite-op", r.getOpAttribute());
				layer.setAttribute("name", r.getName());
				// getAlpha is multiplied by 0.01, so an alpha of 100 is written as "1.0" and 0 as
				// "0.0".
				layer.setAttribute("opacity", String.valueOf(r.getAlpha() * 0.01));
				layer.setAttribute("src", getResouceName(i));
				layer.setAttribute("visibility", r.getvisibilityAttribute());
				// Every layer is placed at offset 0, 0 in the image.
				layer.setAttribute("x", String.valueOf(0));
				layer.setAttribute("y", String.valueOf(0));
				stack.appendChild(layer);
			}
			root.appendChild(stack);
			doc.appendChild(root);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final Transformer transf = TransformerFactory.newInstance().newTransformer();
			final Properties properties = new Properties();
			properties.setProperty(OutputKeys.INDENT, "yes");
			properties.setProperty(OutputKeys.METHOD, "xml");
			properties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			properties.setProperty(OutputKeys.VERSION, "1.0");
			properties.setProperty(OutputKeys.ENCODING, "UTF-8");
			transf.setOutputProperties(properties);
			final DOMSource src = new DOMSource(doc);
			final StreamResult dst = new StreamResult(bos);
			transf.transform(src, dst);
			// The XML is built in memory, then copied out as one byte array for compose to write
			// into the zip.
			byte[] out = bos.toByteArray();
			bos.close();
			return out;
		} catch (final ParserConfigurationException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final TransformerException e) {
			e.printStackTrace();
		}
		// Any parser, transformer or stream error is printed and yields null.
		return null;
	}

	private static String getResouceName(final int no) {
		// %1$03d pads to at least three digits, so 5 gives data/005.png and 1234 gives
		// data/1234.png.
		return "data/" + String.format("%1$03d", no) + ".png";
	}

}
