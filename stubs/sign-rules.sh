#!/usr/bin/env bash
# Stand-in for the Dasu servers' signing step: signs a rules file with the servers' private key
# (stubs/signing/, never part of the plug-in) as SHA256withRSA, the check DigitalSignatureManager
# makes with the public key the plug-in jar ships (src/main/resources/dasu-public.key).
#
#   bash stubs/sign-rules.sh          signs src/main/resources/interferencedetectionRules.drl into
#                                     interferencedetectionRules.signature beside it, and copies both
#                                     into the server stand-in's folder when it offers them
#   bash stubs/sign-rules.sh FILE     signs FILE into FILE's name with .signature for .drl
set -eu
here="$(cd "$(dirname "$0")" && pwd)"
key="$here/signing/dasu-private.pem"

sign() {
	openssl dgst -sha256 -sign "$key" -out "${1%.drl}.signature" "$1"
	echo "signed $1 -> ${1%.drl}.signature"
}

if [ $# -gt 0 ]; then
	sign "$1"
	exit 0
fi
rules="$(dirname "$here")/src/main/resources/interferencedetectionRules.drl"
sign "$rules"
served="$here/server/dasu/ws"
if [ -f "$served/interferencedetectionRules.drl" ]; then
	cp "$rules" "${rules%.drl}.signature" "$served/"
	echo "copied both to $served"
fi
