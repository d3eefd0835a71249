/*
 * Holds one validation error code and its type, set by the constructor or read from a binary
 * stream, and looks up the code's message in the ErrorCodes table.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

final class ValidationErrorSetting
{

    private int errorNumber;
    private int errorType;
    private MVValidationErrorSetting validationSetting;

    ValidationErrorSetting()
    {
        validationSetting = null;
    }

    ValidationErrorSetting(int i, int j)
    {
        errorNumber = i;
        errorType = j;
        validationSetting = null;
    }

    final void readFrom(Stream binaryreader, int i)
        throws IOException
    {
        // When i is below 869 nothing is read and both fields keep their current values.
        if(i >= 869)
        {
            errorNumber = binaryreader.readInt();
            // Only codes from ErrorCodes.MinErrorCode through 1052 inclusive are accepted; others
            // raise InvalidFileException.
            if(errorNumber < ErrorCodes.MinErrorCode || errorNumber > 1052)
                throw new InvalidFileException("Error Number unknown");
            errorType = binaryreader.readByte();
            // The type must be 0, 1 or 2.
            if(errorType < 0 || errorType > 2)
                throw new InvalidFileException("Validation error type unknown");
        }
    }

    final int getErrorNumber()
    {
        return errorNumber;
    }

    final int getErrorType()
    {
        return errorType;
    }

    final String getErrorMessage()
    {
        // The table is indexed by offset from MinErrorCode, so code MinErrorCode + 3 reads
        // messages[3].
        return ErrorCodes.messages[errorNumber - ErrorCodes.MinErrorCode];
    }

    final void setErrorType(int i)
    {
        errorType = i;
    }

    final void setValidationSetting(MVValidationErrorSetting mvvalidationerrorsetting)
    {
        validationSetting = mvvalidationerrorsetting;
    }
}
