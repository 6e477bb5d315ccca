package cern.nxcals.common.avro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

/**
 * Encodes a record as Avro binary data of its own schema, without the schema: a reader needs the same
 * schema to decode it.
 */
public final class DefaultGenericRecordToBytesEncoder {

    public static byte[] convertToBytes(GenericRecord record) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        try {
            new GenericDatumWriter<GenericRecord>(record.getSchema()).write(record, encoder);
            encoder.flush();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot encode record with schema " + record.getSchema().getFullName(), e);
        }
        return out.toByteArray();
    }

    private DefaultGenericRecordToBytesEncoder() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
