package kd.data.idi.dataconverter;

import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/** Turns a schema result into the data of the smart panel. */
public interface IDISchemaResultDataConvert {

    /** The panel data (a Map) of the result of the schema; the schema is null when none applied to the bill. */
    Object convertObject(SchemaResult result, Schema schema);
}
