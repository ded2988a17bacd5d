/*
 * Function object mapping an FTP entry to its name, converted with toUTF_8.
 */
package com.telvevel.client.base.client.ftp

import com.telvevel.protocol.util.toUTF_8
import net.renvatec.client.FtpFileEntry

internal object FileNameToString: (FtpFileEntry) -> CharSequence{

    override fun invoke(entry:FtpFileEntry): CharSequence =
        entry.name.toUTF_8()

}
