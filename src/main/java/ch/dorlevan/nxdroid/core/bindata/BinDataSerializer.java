/*
 * Decodes a protostuff stream into a BinData by reading tagged fields one at a time, with the
 * decoding state held in local counters rather than on the message. A blob-count field first grows
 * the parallel blob arrays. Then each blob's column-id block, its optional multilang block and its
 * rows follow, filled from the highest index down. Row values arrive one field per column; when
 * the last slot of a row is filled the row is appended to the blob and a new row is started. Name
 * and number lookups use a static map; writing is not supported.
 */
package ch.dorlevan.nxdroid.core.bindata;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class BinDataSerializer implements Schema
{
	/**
	 * Maps field names to wire tags for getFieldName and getFieldNumber; mergeFrom switches on the
	 * same numbers as literals. Tags 17 and 22–31 are unassigned and reach the default case.
	 */
	private static final HashMap<String, Integer> FIELD_NUMBERS = new HashMap<String, Integer>();

	static
	{
		FIELD_NUMBERS.put("_nBlobs", 1);
		FIELD_NUMBERS.put("_status", 2);
		FIELD_NUMBERS.put("_error", 3);
		FIELD_NUMBERS.put("_colIdsNum", 4);
		FIELD_NUMBERS.put("_colIdsVal", 5);
		FIELD_NUMBERS.put("_dataNum", 6);
		FIELD_NUMBERS.put("_dataValStr", 7);
		FIELD_NUMBERS.put("_dataValBool", 8);
		FIELD_NUMBERS.put("_dataValByte", 9);
		FIELD_NUMBERS.put("_dataValShort", 10);
		FIELD_NUMBERS.put("_dataValInt", 11);
		FIELD_NUMBERS.put("_dataValLong", 12);
		FIELD_NUMBERS.put("_dataValFloat", 13);
		FIELD_NUMBERS.put("_dataValDouble", 14);
		FIELD_NUMBERS.put("_dataValTimestamp", 15);
		FIELD_NUMBERS.put("_dataValBigInteger", 16);
		FIELD_NUMBERS.put("_dataValByteArray", 18);
		FIELD_NUMBERS.put("_dataValStrArr", 19);
		FIELD_NUMBERS.put("_dataValStrArrVal", 20);
		FIELD_NUMBERS.put("_dataValStrArrNullVal", 21);
		FIELD_NUMBERS.put("_dataValNull", 32);
		FIELD_NUMBERS.put("_dataValIds", 33);
		FIELD_NUMBERS.put("_dataValIdsVal", 34);
		FIELD_NUMBERS.put("_multilangNum", 35);
		FIELD_NUMBERS.put("_multilangVal", 36);
	}

	/**
	 * Rejects negative counts before they size an array.
	 */
	private static int checkCount(int count) throws IOException
	{
		if(count < 0)
			throw new IOException("Invalid element count: " + count);
		return count;
	}

	/**
	 * Each write uses --pos, so pos must lie in 1..length; for example, length 3 with pos 3 writes
	 * index 2. A missing array passes length 0, so it fails here instead of being dereferenced.
	 */
	private static void checkSlot(int length, int pos) throws IOException
	{
		if(pos <= 0 || pos > length)
			throw new IOException("Field value does not fit the announced size");
	}

	@SuppressWarnings({"unchecked", "unused"})
	@Override
	public final void mergeFrom(Input input, Object clazzMsg_) throws IOException
	{

		BinData msg = (BinData) clazzMsg_;

		// current blob management counters
		int n_blob = 0;
		// Slots still empty in the current column-id or multilang block, counting down.
		int n = 0;
		int row_size = 0;
		int n_datablob = 0;
		// Slots still empty in the current row; -1 means no row has started, so the row check
		// after the switch cannot fire before field 6.
		int nd = -1;
		int n_arr = -1;
		String[] block = null;
		boolean[] mblock = null;
		List<Object[]> datablock = null;
		Object[] data = null;
		String[] sarrblock = null;
		long[] idsarrblock = null;

		while (true)
		{
			final int number = input.readFieldNumber(this);
			switch (number)
			{
			case 0:
				return;
			
			case 1:
			{
				// number of blobs
				n_blob = input.readUInt32();
				if(n_blob > 0)
				{
					if(n_blob > 0)
					{
						// Existing entries move to the end and new blobs take the low indexes. For
						// example, with 3 old blobs and n_blob=2, the arrays grow to 5 entries and
						// the old blobs sit at indexes 2–4.
						if (msg.blobs != null)
						{
							List[] oldBlobs = msg.blobs;
							msg.blobs = new List[oldBlobs.length + n_blob];
							System.arraycopy(oldBlobs, 0, msg.blobs, n_blob, oldBlobs.length);
						}
						else
						{
							msg.blobs = new List[n_blob];
						}
						if (msg.colIds != null)
						{
							String[][] oldColIds = msg.colIds;
							msg.colIds = new String[oldColIds.length + n_blob][];
							System.arraycopy(oldColIds, 0, msg.colIds, n_blob, oldColIds.length);
						}
						else
						{
							msg.colIds = new String[n_blob][];
						}
						if (msg.multilangs != null)
						{
							boolean[][] oldMultilangs = msg.multilangs;
							msg.multilangs = new boolean[oldMultilangs.length + n_blob][];
							System.arraycopy(oldMultilangs, 0, msg.multilangs, n_blob, oldMultilangs.length);
						}
						else
						{
							msg.multilangs = new boolean[n_blob][];
						}
					}
					else
					{
						// reset to null when there are no blobs
						msg.blobs = null;
						msg.colIds = null;
						msg.multilangs = null;
					}
				}
				// Kept apart from n_blob so that data blocks walk down the new blobs on their own
				// count.
				n_datablob = n_blob;
				break;
			}

			case 2:
			{
				// enum field
				// expected ENUM
				int ordinal = input.readEnum();
				msg.status = BinData.Status.fromCode(ordinal);
				break;
			}

			case 3:
			{
				// string field
				msg.error = input.readString();
				break;
			}

			case 4:
			{
				// primitive type field
				// number of related colIds
				n = checkCount(input.readUInt32());
				block = new String[n];
				// Blobs are addressed from the highest new index down: with n_blob=2, the first
				// field 4 fills colIds[1] and the next fills colIds[0].
				n_blob--;
				try{
					msg.checkBlob(n_blob);
					msg.colIds[n_blob] = block;
				}
				catch(BinDataException exc){
					// On a bad index the exception is only printed; the block is still filled by
					// field 5 but is not attached to msg.
					exc.printStackTrace();
				}
				break;
			}

			case 5:
			{
				// column id
				checkSlot(block == null ? 0 : block.length, n);
				// Column ids are stored from the last index to the first.
				block[--n] = input.readString();
				break;
			}

			case 6:
				// primitive type field
				// number of data fields
				row_size = input.readUInt32();

				// A zero or negative size leaves this blob's slot unset and starts no row.
				if (row_size <= 0)
				{
					datablock = null;
					data = null;
					n_datablob--;
				}
				else
				{
					datablock = new ArrayList<Object[]>();
					data = new Object[row_size];
					n_datablob--;
					nd = row_size;
					try{
						msg.checkBlob(n_datablob);
						msg.blobs[n_datablob] = datablock;
					}
					catch(BinDataException exc){
						exc.printStackTrace();
					}
				}
				break;

			case 7:
			{
				// string
				checkSlot(data == null ? 0 : data.length, nd);
				// Each value field from here to field 32 checks that a slot is free and then fills
				// the row from its last column backward.
				data[--nd] = input.readString();
				break;
			}

			case 8:
			{
				// bool
				checkSlot(data == null ? 0 : data.length, nd);
				data[--nd] = input.readBool();
				break;
			}

			case 9:
			{
				// byte
				checkSlot(data == null ? 0 : data.length, nd);
				// Bytes and shorts travel as int32 and are narrowed by cast.
				data[--nd] = (byte) input.readInt32();
				break;
			}

			case 10:
			{
				// short
				checkSlot(data == null ? 0 : data.length, nd);
				data[--nd] = (short) input.readInt32();
				break;
			}

			case 11:
			{
				// 32-bit int
				checkSlot(data == null ? 0 : data.length, nd);
				data[--nd] = input.readInt32();
				break;
			}

			case 12:
			{
				// 64-bit int
				checkSlot(data == null ? 0 : data.length, nd);
				data[--nd] = input.readInt64();
				break;
			}

			case 13:
			{
				// 32-bit float
				checkSlot(data == null ? 0 : data.length, nd);
				data[--nd] = input.readFloat();
				break;
			}
			case 14:
			{
				// 64-bit float (double)
				checkSlot(data == null ? 0 : data.length, nd);
				data[--nd] = input.readDouble();
				break;
			}
			case 15:
			{
				// Timestamp
				checkSlot(data == null ? 0 : data.length, nd);
				// The int64 is taken as milliseconds since the epoch.
				data[--nd] = new Timestamp(input.readInt64());
				break;
			}
			case 16:
			{
				// BigInteger
				checkSlot(data == null ? 0 : data.length, nd);
				// The bytes are read as a big-endian two's-complement value.
				data[--nd] = new BigInteger(input.readByteArray());
				break;
			}

			case 18:
			{
				// byte array
				checkSlot(data == null ? 0 : data.length, nd);
				data[--nd] = input.readByteArray();
				break;
			}

			case 19:
			{
				// size of string array
				checkSlot(data == null ? 0 : data.length, nd);
				// n_arr is shared by string arrays and id arrays, so each array's entries must
				// follow its own size field.
				n_arr = checkCount(input.readInt32());
				sarrblock = new String[n_arr];
				data[--nd] = sarrblock;
				break;
			}

			case 20:
			{
				// string array
				checkSlot(sarrblock == null ? 0 : sarrblock.length, n_arr);
				sarrblock[--n_arr] = input.readString();
				break;
			}

			case 21:
			{
				// null entry in string array
				input.readBool();
				checkSlot(sarrblock == null ? 0 : sarrblock.length, n_arr);
				sarrblock[--n_arr] = null;
				break;
			}

			case 32:
			{
				// insert null into data array
				input.readBool();
				checkSlot(data == null ? 0 : data.length, nd);
				data[--nd] = null;
				break;
			}

			case 33:
			{
				// size of ids array
				checkSlot(data == null ? 0 : data.length, nd);
				n_arr = checkCount(input.readInt32());
				idsarrblock = new long[n_arr];
				data[--nd] = idsarrblock;
				break;
			}

			case 34:
			{
				// ids array
				checkSlot(idsarrblock == null ? 0 : idsarrblock.length, n_arr);
				idsarrblock[--n_arr] = input.readInt64();
				break;
			}

			case 35:
			{

				// save multilang booleans
				n = checkCount(input.readUInt32());
				mblock = new boolean[n];
				try{
					// Uses n_blob as left by the latest field 4, so a multilang block attaches to
					// the blob whose column ids came last.
					msg.checkBlob(n_blob);
					msg.multilangs[n_blob] = mblock;
				}
				catch(BinDataException exc){
					exc.printStackTrace();
				}
				break;
			}

			case 36:
			{
				// store multilang booleans
				checkSlot(mblock == null ? 0 : mblock.length, n);
				mblock[--n] = input.readBool();
				break;
			}

			default:
			{
				// unknown
				input.handleUnknownField(number, this);
			}
			}// switch field

			// a completed row is stored and a new one is started
			if(nd==0) {
				datablock.add(data);
				data = new Object[row_size];
				nd = row_size;
			}
		}// while
	}// a

	@Override
	public final String getFieldName(int number)
	{
		// A linear scan over the map gives null for an unassigned number.
		for (java.util.Map.Entry<String, Integer> e : FIELD_NUMBERS.entrySet())
		{
			if (e.getValue() == number)
				return e.getKey();
		}
		return null;
	}

	@Override
	public final int getFieldNumber(String name)
	{
		Integer number = FIELD_NUMBERS.get(name);
		// Unknown names map to 0, the same number that ends the mergeFrom loop.
		return number == null ? 0 : number;
	}

	@Override
	public final boolean isInitialized(Object message)
	{
		// No field is required, so every message counts as complete.
		return true;
	}

	@Override
	public final Object newMessage()
	{
		return new BinData();
	}

	@Override
	public final String messageName()
	{
		return BinData.class.getSimpleName();
	}

	@Override
	public final String messageFullName()
	{
		return BinData.class.getName();
	}

	@Override
	public final Class typeClass()
	{
		return BinData.class;
	}

	/**
	 * BinData only comes from the server; the app reads it and never writes it.
	 */
	@Override
	public final void writeTo(Output output, Object message) throws IOException
	{
		throw new UnsupportedOperationException("BinData is read only");
	}
}
