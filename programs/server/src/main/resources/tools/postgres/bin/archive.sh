#!/bin/bash
# Stand-in for the database tools' WAL archive script (copied to pgsql/data by the HA set-up): the database tools are not part of this build, so it archives nothing.
echo "No database tools in this installation: no WAL file archived." >&2
exit 1
