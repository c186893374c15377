#!/usr/bin/env perl
# Replaces each @macro/name in a res folder by the macro's value and drops the <macro> definitions
# (aapt v1 does not know the macro tag that newer libraries use).
use strict; use warnings; use File::Find;
my $res = shift or die "usage: inline-macros.pl RES_DIR\n";
my (%macro, @files);
find(sub { push @files, $File::Find::name if /\.xml$/ }, $res);
for my $f (@files) {
    open my $in, '<', $f or die $!; local $/; my $t = <$in>; close $in;
    $macro{$1} = $2 while $t =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g;
}
exit 0 unless %macro;
for my $f (@files) {
    open my $in, '<', $f or die $!; local $/; my $t = <$in>; close $in;
    my $o = $t;
    $t =~ s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
    1 while $t =~ s/\@macro\/([A-Za-z0-9_.]+)/$macro{$1}/g;
    if ($t ne $o) { open my $out, '>', $f or die $!; print $out $t; close $out; }
}
