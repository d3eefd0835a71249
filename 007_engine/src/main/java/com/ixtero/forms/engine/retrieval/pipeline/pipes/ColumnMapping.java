package com.ixtero.forms.engine.retrieval.pipeline.pipes;

/**
 * Used to configure column into xml form mappings for the
 * TabularDatasource pipe.
 * 
 */
public class ColumnMapping {
  private final String columnName;

  private final boolean required;

  private final String path;

  private final String copyIntoContextAs;

  /**
   * Create a ColumnMapping.
   * 
   * @param columnName the column name
   * @param required whether the column is required or not
   * @param path the path to update with the data value
   * @param copyIntoContextAs if not null, the context parameter name to copy this value into.
   */
  public ColumnMapping(String columnName, boolean required, String path, String copyIntoContextAs) {
    this.columnName = columnName;
    this.required = required;
    this.path = path;
    this.copyIntoContextAs = copyIntoContextAs;
  }

  /**
   * Get the column name.
   * 
   * @return the column name
   */
  public String getColumnName() {
    return columnName;
  }

  /**
   * Get the path to push this data into.
   * 
   * @return the path to update with the data value
   */
  public String getPath() {
    return path;
  }

  /**
   * Whether the field is required or not.
   * 
   * @return true if the field is required
   */
  public boolean isRequired() {
    return required;
  }

  /**
   * @return the context parameter name in which to place this field value.
   */
  public String getCopyIntoContextAs() {
    return copyIntoContextAs;
  }
}
